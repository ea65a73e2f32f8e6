package io.zenlevik.Peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.zenlevik.Peer.Browser.MediaConstraints;
import io.zenlevik.Peer.Browser.MediaStream;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two peers in one process, through the native stand-in: a call, a data connection and a room.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerTest {
    private final Map<String, Object> events = new HashMap<String, Object>();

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
        a.on(Peer.PeerEventEnum.OPEN, record("a.open"));
        final MediaStream videoA = a.getUserMedia(new MediaConstraints());
        MediaConstraints voice = new MediaConstraints();
        voice.videoFlag = false;
        MediaStream voiceB = b.getUserMedia(voice);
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
        assertEquals(2, peers.length());
        assertTrue(peers.toString().contains("\"1_10\""));

        MediaConnection call = b.call("1_10", voiceB);
        call.on(MediaConnection.MediaEventEnum.STREAM, record("b.stream"));
        call.on(MediaConnection.MediaEventEnum.CLOSE, record("b.close"));
        idle();
        assertEquals("1_20", ((MediaConnection) events.get("a.call")).peer());
        MediaStream remoteAtB = (MediaStream) events.get("b.stream");
        MediaStream remoteAtA = (MediaStream) events.get("a.stream");
        assertEquals(1, remoteAtB.getVideoTracks());
        assertEquals(0, remoteAtA.getVideoTracks());
        assertEquals(1, remoteAtA.getAudioTracks());
        assertTrue(call.isOpen());
        voiceB.setEnableAudioTrack(0, false);
        assertFalse(voiceB.getEnableAudioTrack(0));

        call.close();
        idle();
        assertSame(call, events.get("b.close"));
        assertSame(events.get("a.call"), events.get("a.close"));
        assertFalse(call.isOpen());
        a.destroy();
        b.destroy();
    }

    @Test
    public void dataConnectionAndRoomDeliverData() {
        Peer a = newPeer("2_10");
        Peer b = newPeer("2_20");
        a.on(Peer.PeerEventEnum.CONNECTION, new OnCallback() {
            @Override
            public void onCallback(Object object) {
                ((DataConnection) object).on(DataConnection.DataEventEnum.DATA, record("a.data"));
            }
        });
        DataConnection connection = b.connect("2_10");
        connection.on(DataConnection.DataEventEnum.OPEN, record("b.open"));
        idle();
        assertSame(connection, events.get("b.open"));
        assertTrue(connection.send("hello"));
        idle();
        assertEquals("hello", events.get("a.data"));

        RoomOption option = new RoomOption();
        option.mode = RoomOption.RoomModeEnum.SFU;
        Room roomA = a.joinRoom("room", option);
        roomA.on(Room.RoomEventEnum.PEER_JOIN, record("a.join"));
        roomA.on(Room.RoomEventEnum.DATA, record("a.roomData"));
        Room roomB = b.joinRoom("room", option);
        roomB.on(Room.RoomEventEnum.OPEN, record("b.roomOpen"));
        idle();
        assertEquals("room", events.get("b.roomOpen"));
        assertEquals("2_20", events.get("a.join"));
        assertTrue(roomB.send("hi"));
        idle();
        RoomDataMessage message = (RoomDataMessage) events.get("a.roomData");
        assertEquals("2_20", message.src);
        assertEquals("hi", message.data);
        a.destroy();
        b.destroy();
    }
}
