/* Plain stand-in for libzenlevik, the native side of io.zenlevik.Peer: signalling is a registry inside the process, media are track counts and flags only. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

enum { PEER, MEDIA, DATA, SFU, MESH, STREAM };

/* One native object behind a Java nativeContext. Streams are not listed in the registry. */
typedef struct obj {
    struct obj *next;
    int kind;
    struct obj *owner;      /* connection, room: its peer */
    struct obj *other;      /* connection: the far end */
    jweak self;             /* peer: its Java Peer */
    jobject listener;       /* native event listener (global ref) */
    char id[128];           /* peer ID, connection ID, room name or stream label */
    char key[128];          /* peer: API key */
    char remote[128];       /* connection: far peer ID; room, stream: own peer ID */
    int open, closed;
    int audio, video;       /* stream, or the stream a connection sends: track counts */
    int audio_on, video_on, renderers;
} obj_t;

/* Recursive: Java constructors called from here call back into nativeInitialize on the same thread. */
static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static obj_t *registry;

#define H(o) ((jlong)(intptr_t)(o))
#define SIG_S "(Ljava/lang/String;)V"
#define SIG_SS "(Ljava/lang/String;Ljava/lang/String;)V"

static obj_t *ctx(JNIEnv *env, jobject o) {
    jclass c = (*env)->GetObjectClass(env, o);
    obj_t *p = (obj_t *)(intptr_t)(*env)->GetLongField(env, o, (*env)->GetFieldID(env, c, "nativeContext", "J"));
    (*env)->DeleteLocalRef(env, c);
    return p;
}

static void set_ctx(JNIEnv *env, jobject o, obj_t *p) {
    jclass c = (*env)->GetObjectClass(env, o);
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, c, "nativeContext", "J"), H(p));
    (*env)->DeleteLocalRef(env, c);
}

static obj_t *make(int kind, obj_t *owner) {
    obj_t *o = calloc(1, sizeof *o);
    o->kind = kind;
    o->owner = owner;
    o->audio_on = o->video_on = 1;
    if (kind != STREAM) {
        o->next = registry;
        registry = o;
    }
    return o;
}

static void random_id(char *out, const char *prefix) {
    static const char chars[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static int seeded;
    int i, n;
    if (!seeded) {
        srandom((unsigned)time(NULL) ^ (unsigned)getpid());
        seeded = 1;
    }
    n = sprintf(out, "%s", prefix);
    for (i = 0; i < 16; i++) {
        out[n + i] = chars[random() % 62];
    }
    out[n + 16] = 0;
}

static jstring S(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static void copy_str(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *c;
    out[0] = 0;
    if (!s) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Calls a void method of a listener on this thread; the Java listeners post to their own looper.
   An exception thrown there is printed and cleared, so the registry goes on. */
static void emit(JNIEnv *env, jobject listener, const char *name, const char *sig, ...) {
    jclass c;
    va_list ap;
    if (!listener) return;
    c = (*env)->GetObjectClass(env, listener);
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, listener, (*env)->GetMethodID(env, c, name, sig), ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, c);
}

static obj_t *find_peer(const char *key, const char *id) {
    obj_t *o;
    for (o = registry; o; o = o->next) {
        if (o->kind == PEER && o->open && !strcmp(o->key, key) && !strcmp(o->id, id)) return o;
    }
    return NULL;
}

/* Another open room of the same mode and name under the same API key. */
static int same_room(obj_t *a, obj_t *b) {
    return a != b && a->kind == b->kind && b->open && a->owner && b->owner
        && !strcmp(a->id, b->id) && !strcmp(a->owner->key, b->owner->key);
}

/* A copy of a byte[] (as if it crossed the wire); other data is passed on as it is. */
static jobject copy_data(JNIEnv *env, jobject data) {
    jsize n;
    jbyteArray b;
    jbyte *src;
    if (!(*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "[B"))) return data;
    n = (*env)->GetArrayLength(env, data);
    b = (*env)->NewByteArray(env, n);
    src = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, b, 0, n, src);
    (*env)->ReleaseByteArrayElements(env, data, src, JNI_ABORT);
    return b;
}

static jstring field_str(JNIEnv *env, jobject self, size_t offset) {
    jstring s = NULL;
    obj_t *o;
    pthread_mutex_lock(&lock);
    o = ctx(env, self);
    if (o) s = S(env, (char *)o + offset);
    pthread_mutex_unlock(&lock);
    return s;
}

static void dispose(JNIEnv *env, jobject self) {
    obj_t *o;
    pthread_mutex_lock(&lock);
    o = ctx(env, self);
    if (o && o->listener) {
        (*env)->DeleteGlobalRef(env, o->listener);
        o->listener = NULL;
    }
    pthread_mutex_unlock(&lock);
}

//-------------------------------------------------------------------------------------------------
// Connections and rooms

/* Closes both ends of a connection: CLOSE on each, and each owner peer drops it from its list. */
static void close_conn(JNIEnv *env, obj_t *c) {
    obj_t *ends[2] = { c, c->other };
    int i;
    for (i = 0; i < 2; i++) {
        obj_t *e = ends[i];
        if (!e || e->closed) continue;
        e->closed = 1;
        e->open = 0;
        e->other = NULL;
        emit(env, e->listener, "onClose", "()V");
        if (e->owner) emit(env, e->owner->listener, "onConnectionClosed", "(J)V", H(e));
    }
}

/* Leaves a room: the other members get PEER_LEAVE, the room CLOSE. */
static void close_room(JNIEnv *env, obj_t *r) {
    obj_t *m;
    if (!r->open) return;
    r->open = 0;
    for (m = registry; m; m = m->next) {
        if (same_room(r, m)) emit(env, m->listener, "onPeerLeave", SIG_S, S(env, r->remote));
    }
    emit(env, r->listener, "onClose", SIG_S, S(env, r->id));
}

/* Closes what the peer holds and takes it off the registry: CLOSE for the peer. */
static void destroy_peer(JNIEnv *env, obj_t *p) {
    obj_t *o;
    if (p->closed) return;
    for (o = registry; o; o = o->next) {
        if (o->owner != p) continue;
        if (o->kind == MEDIA || o->kind == DATA) close_conn(env, o);
        else close_room(env, o);
    }
    p->open = 0;
    p->closed = 1;
    emit(env, p->listener, "onClose", "()V");
}

/* Frees the object when its Java side is finalized; what it still had open is closed first. */
static void finalize_obj(JNIEnv *env, jobject self) {
    obj_t *o, **pp;
    pthread_mutex_lock(&lock);
    o = ctx(env, self);
    if (o) {
        if (o->kind == PEER) destroy_peer(env, o);
        else if (o->kind == MEDIA || o->kind == DATA) close_conn(env, o);
        else if (o->kind != STREAM) close_room(env, o);
        set_ctx(env, self, NULL);
        for (pp = &registry; *pp; ) {
            if (*pp == o) {
                *pp = o->next;
                continue;
            }
            if ((*pp)->owner == o) (*pp)->owner = NULL;
            if ((*pp)->other == o) (*pp)->other = NULL;
            pp = &(*pp)->next;
        }
        if (o->listener) (*env)->DeleteGlobalRef(env, o->listener);
        if (o->self) (*env)->DeleteWeakGlobalRef(env, o->self);
        free(o);
    }
    pthread_mutex_unlock(&lock);
}

/* Takes the track counts of the stream a connection sends (none for a null stream). */
static void take_tracks(JNIEnv *env, obj_t *c, jobject stream) {
    obj_t *s = stream ? ctx(env, stream) : NULL;
    c->audio = s ? s->audio : 0;
    c->video = s ? s->video : 0;
}

/* Gives connection c a remote MediaStream with the tracks its far end sends: STREAM. */
static void deliver_stream(JNIEnv *env, obj_t *c, obj_t *from) {
    jobject peer = c->owner ? (*env)->NewLocalRef(env, c->owner->self) : NULL;
    jclass cls;
    obj_t *s;
    if (!peer) return;
    s = make(STREAM, NULL);
    s->audio = from->audio;
    s->video = from->video;
    strcpy(s->remote, c->remote);
    random_id(s->id, "ms_");
    cls = (*env)->FindClass(env, "io/zenlevik/Peer/Browser/MediaStream");
    emit(env, c->listener, "onStream", "(Lio/zenlevik/Peer/Browser/MediaStream;)V",
         (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Lio/zenlevik/Peer/Peer;JZ)V"), peer, H(s), JNI_TRUE));
}

/* Opens a media or data connection to peer `peerId`. The far peer gets its own end through
   CALL/CONNECTION; with no such open peer this peer gets ERROR peer-unavailable. */
static jlong open_conn(JNIEnv *env, jobject self, jstring peerId, int kind, jobject stream) {
    obj_t *p, *c = NULL, *t, *f;
    jobject target = NULL;
    jclass cls;
    char msg[200];
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p) {
        c = make(kind, p);
        copy_str(env, peerId, c->remote, sizeof c->remote);
        random_id(c->id, kind == MEDIA ? "mc_" : "dc_");
        take_tracks(env, c, stream);
        t = find_peer(p->key, c->remote);
        if (t) target = (*env)->NewLocalRef(env, t->self);
        if (!target) {
            snprintf(msg, sizeof msg, "Could not connect to peer %s", c->remote);
            emit(env, p->listener, "onError", SIG_SS, S(env, "peer-unavailable"), S(env, msg));
        } else {
            f = make(kind, t);
            strcpy(f->id, c->id);
            strcpy(f->remote, p->id);
            c->other = f;
            f->other = c;
            cls = (*env)->FindClass(env, kind == MEDIA ? "io/zenlevik/Peer/MediaConnection" : "io/zenlevik/Peer/DataConnection");
            emit(env, t->listener, kind == MEDIA ? "onCall" : "onConnection",
                 kind == MEDIA ? "(Lio/zenlevik/Peer/MediaConnection;)V" : "(Lio/zenlevik/Peer/DataConnection;)V",
                 (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(JLio/zenlevik/Peer/Peer;)V"), H(f), target));
        }
    }
    pthread_mutex_unlock(&lock);
    return H(c);
}

/* A data connection opens once both ends have their listeners: OPEN on both. */
static void init_conn(JNIEnv *env, jobject self, jobject listener) {
    obj_t *c;
    pthread_mutex_lock(&lock);
    c = ctx(env, self);
    if (c) {
        c->listener = (*env)->NewGlobalRef(env, listener);
        if (c->kind == DATA && c->other && c->other->listener && !c->closed) {
            c->open = c->other->open = 1;
            emit(env, c->other->listener, "onOpen", "()V");
            emit(env, c->listener, "onOpen", "()V");
        }
    }
    pthread_mutex_unlock(&lock);
}

static void close_self(JNIEnv *env, jobject self) {
    obj_t *o;
    pthread_mutex_lock(&lock);
    o = ctx(env, self);
    if (o && (o->kind == MEDIA || o->kind == DATA)) close_conn(env, o);
    else if (o) close_room(env, o);
    pthread_mutex_unlock(&lock);
}

static jboolean is_open(JNIEnv *env, jobject self) {
    obj_t *o;
    jboolean open;
    pthread_mutex_lock(&lock);
    o = ctx(env, self);
    open = o && o->open;
    pthread_mutex_unlock(&lock);
    return open;
}

/* Data to the far end of a data connection, or to the other members of a room: DATA there. */
static jboolean send_data(JNIEnv *env, jobject self, jobject data) {
    obj_t *o, *m;
    jboolean sent;
    pthread_mutex_lock(&lock);
    o = ctx(env, self);
    sent = o && o->open && data;
    if (sent && o->kind == DATA) {
        sent = o->other != NULL;
        if (sent) emit(env, o->other->listener, "onData", "(Ljava/lang/Object;)V", copy_data(env, data));
    } else if (sent) {
        for (m = registry; m; m = m->next) {
            if (same_room(o, m)) emit(env, m->listener, "onData", "(Ljava/lang/String;Ljava/lang/Object;)V", S(env, o->remote), copy_data(env, data));
        }
    }
    pthread_mutex_unlock(&lock);
    return sent;
}

static jlong join_room(JNIEnv *env, jobject self, jstring roomName, int kind) {
    obj_t *p, *r = NULL;
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p) {
        r = make(kind, p);
        copy_str(env, roomName, r->id, sizeof r->id);
        strcpy(r->remote, p->id);
    }
    pthread_mutex_unlock(&lock);
    return H(r);
}

//-------------------------------------------------------------------------------------------------
// io.zenlevik.Peer.Peer

/* Registers the peer under its API key: OPEN, or ERROR unavailable-id when an open peer has the ID. */
static void open_peer(JNIEnv *env, obj_t *p) {
    char msg[200];
    if (find_peer(p->key, p->id)) {
        snprintf(msg, sizeof msg, "ID `%s` is taken", p->id);
        emit(env, p->listener, "onError", SIG_SS, S(env, "unavailable-id"), S(env, msg));
        return;
    }
    p->open = 1;
    emit(env, p->listener, "onOpen", SIG_S, S(env, p->id));
}

/* No media engine to set up or tear down. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeInitializeWebRTC(JNIEnv *env, jclass cls, jobject context) {}
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeFinalizeWebRTC(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeInitVideoHwAcceleration(JNIEnv *env, jobject self, jobject local, jobject remote) {}
JNIEXPORT jlong JNICALL Java_io_zenlevik_Peer_Peer_nativeCreateVideoSource(JNIEnv *env, jobject self, jobject sharedContext) { return 0; }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeInitializeVideoCapturer(JNIEnv *env, jobject self, jobject context, jobject capturer, jlong peerContext, jobject observer) {}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeInitialize(JNIEnv *env, jobject self, jobject listener, jstring peerId, jobject option) {
    jclass c = (*env)->GetObjectClass(env, option);
    obj_t *p;
    pthread_mutex_lock(&lock);
    p = make(PEER, NULL);
    p->self = (*env)->NewWeakGlobalRef(env, self);
    p->listener = (*env)->NewGlobalRef(env, listener);
    if (peerId) copy_str(env, peerId, p->id, sizeof p->id);
    else random_id(p->id, "");
    copy_str(env, (*env)->GetObjectField(env, option, (*env)->GetFieldID(env, c, "key", "Ljava/lang/String;")), p->key, sizeof p->key);
    set_ctx(env, self, p);
    open_peer(env, p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_Peer_nativeGetPeerId(JNIEnv *env, jobject self) {
    return field_str(env, self, offsetof(obj_t, id));
}

/* The IDs of the open peers under the same API key, this one included (none while not open). */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeListAllPeers(JNIEnv *env, jobject self) {
    obj_t *p, *o;
    jobjectArray ids = NULL;
    jstring id;
    int n = 0;
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p && p->open) {
        for (o = registry; o; o = o->next) n += o->kind == PEER && o->open && !strcmp(o->key, p->key);
        ids = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
        n = 0;
        for (o = registry; o; o = o->next) {
            if (o->kind != PEER || !o->open || strcmp(o->key, p->key)) continue;
            id = S(env, o->id);
            (*env)->SetObjectArrayElement(env, ids, n++, id);
            (*env)->DeleteLocalRef(env, id);
        }
    }
    if (p) emit(env, p->listener, "onListAllPeers", "([Ljava/lang/String;)V", ids);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_io_zenlevik_Peer_Peer_nativeCall(JNIEnv *env, jobject self, jstring peerId, jobject stream, jobject option) {
    return open_conn(env, self, peerId, MEDIA, stream);
}

JNIEXPORT jlong JNICALL Java_io_zenlevik_Peer_Peer_nativeConnect(JNIEnv *env, jobject self, jstring peerId, jobject option) {
    return open_conn(env, self, peerId, DATA, NULL);
}

JNIEXPORT jlong JNICALL Java_io_zenlevik_Peer_Peer_nativeJoinSFURoom(JNIEnv *env, jobject self, jstring roomName, jobject option) {
    return join_room(env, self, roomName, SFU);
}

JNIEXPORT jlong JNICALL Java_io_zenlevik_Peer_Peer_nativeJoinMeshRoom(JNIEnv *env, jobject self, jstring roomName, jobject option) {
    return join_room(env, self, roomName, MESH);
}

/* A local stream with one audio and/or one video track, as the constraints ask. */
JNIEXPORT jlong JNICALL Java_io_zenlevik_Peer_Peer_nativeGetUserMedia(JNIEnv *env, jobject self, jobject context, jobject constraints, jobject local, jobject remote, jobject capturer) {
    jclass c = (*env)->GetObjectClass(env, constraints);
    obj_t *p, *s = NULL;
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p) {
        s = make(STREAM, NULL);
        s->audio = (*env)->GetBooleanField(env, constraints, (*env)->GetFieldID(env, c, "audioFlag", "Z"));
        s->video = (*env)->GetBooleanField(env, constraints, (*env)->GetFieldID(env, c, "videoFlag", "Z"));
        strcpy(s->remote, p->id);
        random_id(s->id, "ms_");
    }
    pthread_mutex_unlock(&lock);
    return H(s);
}

/* Leaves the signalling server; connections stay. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeDisconnect(JNIEnv *env, jobject self) {
    obj_t *p;
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p && p->open) {
        p->open = 0;
        emit(env, p->listener, "onDisconnected", SIG_S, S(env, p->id));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeReconnect(JNIEnv *env, jobject self) {
    obj_t *p;
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p && !p->open && !p->closed) open_peer(env, p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeDestroy(JNIEnv *env, jobject self) {
    obj_t *p;
    pthread_mutex_lock(&lock);
    p = ctx(env, self);
    if (p) destroy_peer(env, p);
    pthread_mutex_unlock(&lock);
}

/* The in-process registry checks no credential. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeUpdateCredential(JNIEnv *env, jobject self, jobject credential) {}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeDispose(JNIEnv *env, jobject self) { dispose(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Peer_nativeFinalize(JNIEnv *env, jobject self) { finalize_obj(env, self); }

//-------------------------------------------------------------------------------------------------
// io.zenlevik.Peer.MediaConnection

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeInitialize(JNIEnv *env, jobject self, jobject peer, jobject listener) {
    init_conn(env, self, listener);
}

/* Both ends get STREAM with what the other end sends. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeAnswer(JNIEnv *env, jobject self, jobject stream, jobject option) {
    obj_t *c;
    pthread_mutex_lock(&lock);
    c = ctx(env, self);
    if (c && c->other && !c->open) {
        take_tracks(env, c, stream);
        c->open = c->other->open = 1;
        deliver_stream(env, c, c->other);
        deliver_stream(env, c->other, c);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeReplaceStream(JNIEnv *env, jobject self, jobject stream) {
    obj_t *c;
    pthread_mutex_lock(&lock);
    c = ctx(env, self);
    if (c) {
        take_tracks(env, c, stream);
        if (c->open && c->other) deliver_stream(env, c->other, c);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeClose(JNIEnv *env, jobject self) { close_self(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeDispose(JNIEnv *env, jobject self) { dispose(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeFinalize(JNIEnv *env, jobject self) { finalize_obj(env, self); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeIsOpen(JNIEnv *env, jobject self) { return is_open(env, self); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeGetConnectionId(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, id)); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeGetLabel(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, id)); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeGetMetadata(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_MediaConnection_nativeGetPeerId(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, remote)); }

//-------------------------------------------------------------------------------------------------
// io.zenlevik.Peer.DataConnection

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_DataConnection_nativeInitialize(JNIEnv *env, jobject self, jobject peer, jobject listener) {
    init_conn(env, self, listener);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_DataConnection_nativeClose(JNIEnv *env, jobject self) { close_self(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_DataConnection_nativeDispose(JNIEnv *env, jobject self) { dispose(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_DataConnection_nativeFinalize(JNIEnv *env, jobject self) { finalize_obj(env, self); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeIsOpen(JNIEnv *env, jobject self) { return is_open(env, self); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_DataConnection_nativeGetConnectionId(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, id)); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_DataConnection_nativeGetLabel(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, id)); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_DataConnection_nativeGetMetadata(JNIEnv *env, jobject self) { return NULL; }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_DataConnection_nativeGetPeerId(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, remote)); }

/* Sent data is handed over at once: nothing is buffered, nothing is relayed. */
JNIEXPORT jint JNICALL Java_io_zenlevik_Peer_DataConnection_nativeGetBufferSize(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeIsReliable(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeIsUseTURN(JNIEnv *env, jobject self) { return JNI_FALSE; }

/* No ConnectOption sets one, so the serialization is the default, BINARY. */
JNIEXPORT jobject JNICALL Java_io_zenlevik_Peer_DataConnection_nativeGetSerializationType(JNIEnv *env, jobject self) {
    const char *sig = "Lio/zenlevik/Peer/BaseConnection$SerializationEnum;";
    jclass c = (*env)->FindClass(env, "io/zenlevik/Peer/BaseConnection$SerializationEnum");
    return (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, "BINARY", sig));
}

JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeSendString(JNIEnv *env, jobject self, jstring data) { return send_data(env, self, data); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeSendByteArray(JNIEnv *env, jobject self, jbyteArray data) { return send_data(env, self, data); }

/* The buffer's remaining bytes go as a byte[]; its position is left as it is. */
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeSendByteBuffer(JNIEnv *env, jobject self, jobject data) {
    jclass c = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject dup = (*env)->CallObjectMethod(env, data, (*env)->GetMethodID(env, c, "duplicate", "()Ljava/nio/ByteBuffer;"));
    jbyteArray bytes = (*env)->NewByteArray(env, (*env)->CallIntMethod(env, dup, (*env)->GetMethodID(env, c, "remaining", "()I")));
    (*env)->CallObjectMethod(env, dup, (*env)->GetMethodID(env, c, "get", "([B)Ljava/nio/ByteBuffer;"), bytes);
    return send_data(env, self, bytes);
}

/* BINARY sends Strings, byte[]s and ByteBuffers. */
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_DataConnection_nativeSend(JNIEnv *env, jobject self, jobject data) {
    if ((*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "java/nio/ByteBuffer"))) {
        return Java_io_zenlevik_Peer_DataConnection_nativeSendByteBuffer(env, self, data);
    }
    if ((*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "java/lang/String"))
            || (*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "[B"))) {
        return send_data(env, self, data);
    }
    return JNI_FALSE;
}

//-------------------------------------------------------------------------------------------------
// io.zenlevik.Peer.Room, SFURoom, MeshRoom

/* Joins the room: OPEN here, PEER_JOIN for the members already in it. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Room_nativeInitialize(JNIEnv *env, jobject self, jobject peer, jobject listener) {
    obj_t *r, *m;
    pthread_mutex_lock(&lock);
    r = ctx(env, self);
    if (r) {
        r->listener = (*env)->NewGlobalRef(env, listener);
        r->open = 1;
        emit(env, r->listener, "onOpen", SIG_S, S(env, r->id));
        for (m = registry; m; m = m->next) {
            if (same_room(r, m)) emit(env, m->listener, "onPeerJoin", SIG_S, S(env, r->remote));
        }
    }
    pthread_mutex_unlock(&lock);
}

/* Rooms here carry no media connections, so there is none to close. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Room_nativeCloseConnection__(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Room_nativeCloseConnection__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring peerId) {}

/* LOG: one JSON line for each member in the room, this peer included. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Room_nativeGetLog(JNIEnv *env, jobject self) {
    obj_t *r, *m;
    jobjectArray lines;
    jstring line;
    char buf[320];
    int n = 0;
    pthread_mutex_lock(&lock);
    r = ctx(env, self);
    if (r && r->open) {
        for (m = registry; m; m = m->next) n += m == r || same_room(r, m);
        lines = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
        n = 0;
        for (m = registry; m; m = m->next) {
            if (m != r && !same_room(r, m)) continue;
            snprintf(buf, sizeof buf, "{\"messageType\":\"ROOM_MEMBER\",\"roomName\":\"%s\",\"peerId\":\"%s\"}", r->id, m->remote);
            line = S(env, buf);
            (*env)->SetObjectArrayElement(env, lines, n++, line);
            (*env)->DeleteLocalRef(env, line);
        }
        emit(env, r->listener, "onLog", "([Ljava/lang/String;)V", lines);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_Room_nativeGetRoomName(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, id)); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_Room_nativeSendString(JNIEnv *env, jobject self, jstring data) { return send_data(env, self, data); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_Room_nativeSendByteArray(JNIEnv *env, jobject self, jbyteArray data) { return send_data(env, self, data); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Room_nativeDispose(JNIEnv *env, jobject self) { dispose(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Room_nativeFinalize(JNIEnv *env, jobject self) { finalize_obj(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_SFURoom_nativeClose(JNIEnv *env, jobject self) { close_self(env, self); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_MeshRoom_nativeClose(JNIEnv *env, jobject self) { close_self(env, self); }

//-------------------------------------------------------------------------------------------------
// io.zenlevik.Peer.Browser.MediaStream

/* The handle comes filled from getUserMedia or from a connection. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeInitialize(JNIEnv *env, jobject self) {}

static jint stream_int(JNIEnv *env, jobject self, int what, jint index) {
    obj_t *s;
    jint v = 0;
    pthread_mutex_lock(&lock);
    s = ctx(env, self);
    if (s) {
        switch (what) {
        case 0: v = s->audio; break;
        case 1: v = s->video; break;
        case 2: v = index >= 0 && index < s->audio && s->audio_on && !s->closed; break;
        case 3: v = index >= 0 && index < s->video && s->video_on && !s->closed; break;
        }
    }
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeGetAudioTracks(JNIEnv *env, jobject self) { return stream_int(env, self, 0, 0); }
JNIEXPORT jint JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeGetVideoTracks(JNIEnv *env, jobject self) { return stream_int(env, self, 1, 0); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeGetEnableAudioTrack(JNIEnv *env, jobject self, jint index) { return stream_int(env, self, 2, index); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeGetEnableVideoTrack(JNIEnv *env, jobject self, jint index) { return stream_int(env, self, 3, index); }

static void stream_set(JNIEnv *env, jobject self, int video, jint index, jboolean enable) {
    obj_t *s;
    pthread_mutex_lock(&lock);
    s = ctx(env, self);
    if (s && index >= 0 && index < (video ? s->video : s->audio)) {
        if (video) s->video_on = enable;
        else s->audio_on = enable;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeSetEnableAudioTrack(JNIEnv *env, jobject self, jint index, jboolean enable) { stream_set(env, self, 0, index, enable); }
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeSetEnableVideoTrack(JNIEnv *env, jobject self, jint index, jboolean enable) { stream_set(env, self, 1, index, enable); }

/* Counts the renderers attached to the stream's video tracks. */
static jboolean stream_renderer(JNIEnv *env, jobject self, jint index, int delta) {
    obj_t *s;
    jboolean done;
    pthread_mutex_lock(&lock);
    s = ctx(env, self);
    done = s && !s->closed && index >= 0 && index < s->video && s->renderers + delta >= 0;
    if (done) s->renderers += delta;
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeAddVideoRenderer(JNIEnv *env, jobject self, jobject renderer, jint index) { return stream_renderer(env, self, index, 1); }
JNIEXPORT jboolean JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeRemoveVideoRenderer(JNIEnv *env, jobject self, jobject renderer, jint index) { return stream_renderer(env, self, index, -1); }

/* Ends the tracks; the object lives until its Java side is finalized. */
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeClose(JNIEnv *env, jobject self) {
    obj_t *s;
    pthread_mutex_lock(&lock);
    s = ctx(env, self);
    if (s) {
        s->closed = 1;
        s->renderers = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeDispose(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeFinalize(JNIEnv *env, jobject self) { finalize_obj(env, self); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeGetLabel(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, id)); }
JNIEXPORT jstring JNICALL Java_io_zenlevik_Peer_Browser_MediaStream_nativeGetPeerId(JNIEnv *env, jobject self) { return field_str(env, self, offsetof(obj_t, remote)); }
