/*
 * Tests the Peer API end to end inside one process, with every peer built by newPeer on the
 * Robolectric application. Callbacks registered with on() store their payload in the events map
 * under a chosen name, and callbacks are delivered on the main looper, so every assertion about an
 * event follows idle(). Each test uses its own peer id prefix and destroys its peers at the end.
 * Together the tests cover what each event's payload is (peer id, room name, connection object or
 * PeerError) and how sends and queries behave after close, disconnect and destroy.
 */
package io.zenlevik.Peer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.zenlevik.Peer.Browser.Canvas;
import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;
import io.zenlevik.Peer.Browser.Navigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

/**
 * Peers in one process, through the native stand-in: a call, a data connection, rooms, local media,
 * the peer's own life cycle and the errors it raises.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {
    /**
     * Event payloads by name; a later event with the same name overwrites the earlier one, and
     * JUnit gives each test a fresh map.
     */
    private final Map<String, Object> events = new HashMap<String, Object>();

    /**
     * Every peer is built with the same option key and differs only by id.
     */
    private Peer newPeer(String peerId) {
        PeerOption option = new PeerOption();
        option.key = "test-key";
        return new Peer(RuntimeEnvironment.getApplication(), peerId, option);
    }

    private OnCallback record(final String name) {
        return new OnCallback() {
            @Override
            public void onCallback(Object object) {
                events.put(name, object);
            }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callIsAnsweredStreamedAndClosed() {
        Peer a = newPeer("1_10");
        Peer b = newPeer("1_20");
        // OPEN delivers the peer's own id.
        a.on(Peer.PeerEventEnum.OPEN, record("a.open"));
        final MediaStream videoA = a.getUserMedia(new MediaConstraints());
        MediaConstraints voice = new MediaConstraints();
        voice.videoFlag = false;
        MediaStream voiceB = b.getUserMedia(voice);
        // A answers every incoming call with its video stream, so B receives video while A
        // receives B's audio-only stream.
        a.on(Peer.PeerEventEnum.CALL, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                MediaConnection connection = (MediaConnection) object;
                events.put("a.call", connection);
                connection.on(MediaConnection.MediaEventEnum.STREAM, record("a.stream"));
                connection.on(MediaConnection.MediaEventEnum.CLOSE, record("a.close"));
                connection.answer(videoA);
            }
        });
        idle();
        assertEquals("1_10", events.get("a.open"));

        b.listAllPeers(record("b.list"));
        idle();
        JSONArray peers = (JSONArray) events.get("b.list");
        // Both live peers are listed, which is why the list has exactly two entries.
        assertEquals(2, peers.length());
        assertTrue(peers.toString().contains("\"1_10\""));

        MediaConnection call = b.call("1_10", voiceB);
        call.on(MediaConnection.MediaEventEnum.STREAM, record("b.stream"));
        call.on(MediaConnection.MediaEventEnum.CLOSE, record("b.close"));
        idle();
        // An incoming connection's peer() is the caller's id.
        assertEquals("1_20", ((MediaConnection) events.get("a.call")).peer());
        MediaStream remoteAtB = (MediaStream) events.get("b.stream");
        MediaStream remoteAtA = (MediaStream) events.get("a.stream");
        assertEquals(1, remoteAtB.getVideoTracks());
        assertEquals(0, remoteAtA.getVideoTracks());
        assertEquals(1, remoteAtA.getAudioTracks());
        assertTrue(call.isOpen());
        Canvas remoteCanvas = new Canvas(RuntimeEnvironment.getApplication());
        // Attaching video track 0 to a canvas adds a SurfaceViewRenderer as that canvas's first
        // child.
        remoteAtB.addVideoRenderer(remoteCanvas, 0);
        assertTrue(remoteCanvas.getChildAt(0) instanceof SurfaceViewRenderer);
        voiceB.setEnableAudioTrack(0, false);
        assertFalse(voiceB.getEnableAudioTrack(0));

        // Closing on one side fires CLOSE on both sides, each with its own connection object as
        // payload.
        call.close();
        idle();
        assertSame(call, events.get("b.close"));
        assertSame(events.get("a.call"), events.get("a.close"));
        assertFalse(call.isOpen());
        // Closing a stream also removes the renderer it had added to the canvas.
        remoteAtB.close();
        assertEquals(0, remoteCanvas.getChildCount());
        a.destroy();
        b.destroy();
    }

    @Test
    public void dataConnectionSendsBothWaysAndCloses() {
        Peer a = newPeer("2_10");
        Peer b = newPeer("2_20");
        a.on(Peer.PeerEventEnum.CONNECTION, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                DataConnection incoming = (DataConnection) object;
                events.put("a.connection", incoming);
                incoming.on(DataConnection.DataEventEnum.DATA, record("a.data"));
                incoming.on(DataConnection.DataEventEnum.CLOSE, record("a.close"));
            }
        });
        DataConnection connection = b.connect("2_10");
        connection.on(DataConnection.DataEventEnum.OPEN, record("b.open"));
        connection.on(DataConnection.DataEventEnum.DATA, record("b.data"));
        idle();
        // A data connection's OPEN payload is the connection itself.
        assertSame(connection, events.get("b.open"));
        DataConnection incoming = (DataConnection) events.get("a.connection");
        assertEquals("2_20", incoming.peer());
        // send() returns true while the connection is open; a string arrives as a string and a
        // byte array as an equal byte array.
        assertTrue(connection.send("hello"));
        assertTrue(incoming.send(new byte[] {1, 2, 3}));
        idle();
        assertEquals("hello", events.get("a.data"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) events.get("b.data"));

        connection.close();
        idle();
        assertSame(incoming, events.get("a.close"));
        assertFalse(connection.send("late"));
        // After close, each peer's connections map keeps the remote id as a key with an empty
        // list.
        assertTrue(a.connections.get("2_20").isEmpty());
        assertTrue(b.connections.get("2_10").isEmpty());
        a.destroy();
        b.destroy();
    }

    @Test
    public void roomsOfEachModeJoinSendAndLeave() {
        Peer a = newPeer("3_10");
        Peer b = newPeer("3_20");
        RoomOption sfu = new RoomOption();
        // SFU mode must be set explicitly; a default RoomOption produces a MeshRoom.
        sfu.mode = RoomOption.RoomModeEnum.SFU;
        Room sfuA = a.joinRoom("room", sfu);
        sfuA.on(Room.RoomEventEnum.PEER_JOIN, record("a.sfuJoin"));
        sfuA.on(Room.RoomEventEnum.DATA, record("a.sfuData"));
        Room meshA = a.joinRoom("room", new RoomOption());
        meshA.on(Room.RoomEventEnum.PEER_LEAVE, record("a.meshLeave"));
        meshA.on(Room.RoomEventEnum.DATA, record("a.meshData"));
        Room sfuB = b.joinRoom("room", sfu);
        sfuB.on(Room.RoomEventEnum.OPEN, record("b.sfuOpen"));
        Room meshB = b.joinRoom("room", new RoomOption());
        meshB.on(Room.RoomEventEnum.CLOSE, record("b.meshClose"));
        idle();
        assertTrue(sfuA instanceof SFURoom);
        assertTrue(meshA instanceof MeshRoom);
        // A room's OPEN payload is the room name, and PEER_JOIN carries the id of the peer that
        // joined.
        assertEquals("room", events.get("b.sfuOpen"));
        assertEquals("3_20", events.get("a.sfuJoin"));

        assertTrue(sfuB.send("hi"));
        assertTrue(meshB.send(new byte[] {7}));
        idle();
        // Room data arrives as a RoomDataMessage carrying the sender's id in src and the sent
        // value in data.
        RoomDataMessage message = (RoomDataMessage) events.get("a.sfuData");
        assertEquals("3_20", message.src);
        assertEquals("hi", message.data);
        assertArrayEquals(new byte[] {7}, (byte[]) ((RoomDataMessage) events.get("a.meshData")).data);

        // Leaving the mesh room fires CLOSE locally with the room name and PEER_LEAVE at A with
        // B's id, while B's SFU room still sends.
        meshB.close();
        idle();
        assertEquals("room", events.get("b.meshClose"));
        assertEquals("3_20", events.get("a.meshLeave"));
        assertFalse(meshB.send("late"));
        assertTrue(sfuB.send("still"));
        a.destroy();
        b.destroy();
    }

    @Test
    public void navigatorMediaSwitchesTracksCameraAndRenders() {
        Peer a = newPeer("4_10");
        // Terminated first, so getUserMedia returns null until initialize() binds the navigator to
        // a peer.
        Navigator.terminate();
        assertNull(Navigator.getUserMedia(new MediaConstraints()));
        Navigator.initialize(a);
        MediaStream stream = Navigator.getUserMedia(new MediaConstraints());
        assertEquals(1, stream.getAudioTracks());
        assertEquals(1, stream.getVideoTracks());
        assertEquals("4_10", stream.getPeerId());
        stream.setEnableVideoTrack(0, false);
        assertFalse(stream.getEnableVideoTrack(0));
        assertTrue(stream.getEnableAudioTrack(0));
        stream.setEnableVideoTrack(0, true);
        assertTrue(stream.getEnableVideoTrack(0));
        // Switching cameras succeeds only while the stream has video; the audio-only stream below
        // returns false.
        assertTrue(stream.switchCamera());

        Canvas canvas = new Canvas(RuntimeEnvironment.getApplication());
        Canvas beyond = new Canvas(RuntimeEnvironment.getApplication());
        stream.addVideoRenderer(canvas, 0);
        // Index 1 is past the single video track, so nothing is attached to that canvas.
        stream.addVideoRenderer(beyond, 1);
        assertTrue(canvas.getChildAt(0) instanceof SurfaceViewRenderer);
        assertEquals(0, beyond.getChildCount());

        MediaConstraints voice = new MediaConstraints();
        voice.videoFlag = false;
        assertFalse(Navigator.getUserMedia(voice).switchCamera());

        // After close, renderers are detached, tracks report disabled and switchCamera() returns
        // false.
        stream.close();
        assertEquals(0, canvas.getChildCount());
        assertFalse(stream.getEnableAudioTrack(0));
        assertFalse(stream.switchCamera());
        Navigator.terminate();
        a.destroy();
    }

    @Test
    public void disconnectReconnectAndDestroy() {
        Peer a = newPeer("5_10");
        Peer b = newPeer("5_20");
        a.on(Peer.PeerEventEnum.OPEN, record("a.open"));
        a.on(Peer.PeerEventEnum.DISCONNECTED, record("a.disconnected"));
        a.on(Peer.PeerEventEnum.CLOSE, record("a.close"));
        idle();
        assertFalse(a.isDisconnected());

        // Disconnecting fires DISCONNECTED with the peer's id and removes the peer from the ids
        // that other peers list.
        a.disconnect();
        b.listAllPeers(record("b.list"));
        idle();
        assertEquals("5_10", events.get("a.disconnected"));
        assertTrue(a.isDisconnected());
        assertFalse(events.get("b.list").toString().contains("\"5_10\""));

        // Cleared so that the next check proves reconnect() fires OPEN a second time.
        events.remove("a.open");
        a.reconnect();
        idle();
        assertEquals("5_10", events.get("a.open"));
        assertFalse(a.isDisconnected());

        DataConnection connection = b.connect("5_10");
        connection.on(DataConnection.DataEventEnum.CLOSE, record("b.close"));
        idle();
        // Destroy fires CLOSE, empties the peer's connections, closes the remote side's data
        // connection and removes the id from listings.
        a.destroy();
        b.listAllPeers(record("b.list"));
        idle();
        assertTrue(a.isDestroyed());
        assertTrue(events.containsKey("a.close"));
        assertTrue(a.connections.isEmpty());
        assertSame(connection, events.get("b.close"));
        assertFalse(events.get("b.list").toString().contains("\"5_10\""));
        b.destroy();
    }

    @Test
    public void errorsFromBadArgumentsAndAbsentPeers() {
        Peer a = newPeer("6_10");
        // Null arguments return null at once and raise ERROR events later; two errors arrive after
        // idle, and the second is INVALID_ID.
        assertNull(a.call(null, null));
        assertNull(a.connect(null));
        final List<PeerError> errors = new ArrayList<PeerError>();
        a.on(Peer.PeerEventEnum.ERROR, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                errors.add((PeerError) object);
            }
        });
        idle();
        assertEquals(2, errors.size());
        assertEquals(PeerError.PeerErrorEnum.INVALID_ID, errors.get(1).type);

        // A null room option returns null and raises ROOM_ERROR, and calling an absent id raises
        // PEER_UNAVAILABLE, in that order.
        assertNull(a.joinRoom("room", null));
        a.call("6_99", null);
        idle();
        assertEquals(PeerError.PeerErrorEnum.ROOM_ERROR, errors.get(2).type);
        assertEquals(PeerError.PeerErrorEnum.PEER_UNAVAILABLE, errors.get(3).type);

        // A second peer with an id already in use gets UNAVAILABLE_ID and never opens.
        Peer twin = newPeer("6_10");
        twin.on(Peer.PeerEventEnum.ERROR, record("twin.error"));
        twin.on(Peer.PeerEventEnum.OPEN, record("twin.open"));
        a.listAllPeers(record("a.list"));
        // Issued while the first listing is still pending, this call gets a PeerError of type
        // NO_ERROR instead of an array.
        a.listAllPeers(record("a.busy"));
        idle();
        assertEquals(PeerError.PeerErrorEnum.UNAVAILABLE_ID, ((PeerError) events.get("twin.error")).type);
        assertFalse(events.containsKey("twin.open"));
        assertEquals(PeerError.PeerErrorEnum.NO_ERROR, ((PeerError) events.get("a.busy")).type);
        assertTrue(events.get("a.list") instanceof JSONArray);
        twin.destroy();
        a.destroy();
    }
}
