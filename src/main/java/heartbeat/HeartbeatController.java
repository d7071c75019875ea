/*
 * Records heartbeat entries in a HeartbeatStore and turns them into a compressed payload.
 * createComponent registers the class under both of its interfaces and declares its dependencies,
 * and the factory builds the store from the context and the app's persistence key.
 * recordHeartbeatAsync writes the current time and user agent on the background executor.
 * getPayloadTask empties the store into gzip-compressed, base64-encoded JSON, and
 * checkHeartbeatScope asks the store whether the global heartbeat is due. Every store access
 * synchronizes on this instance, so recording, draining and scope checks never interleave.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import app.component.ComponentBuilder;
import app.component.ComponentContainer;
import app.component.ComponentKey;
import app.component.Dependency;
import app.executor.ExecutorKey;
import app.info.HeartbeatInfoProvider;
import app.provider.ProviderStore;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.FirebaseApp;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatController implements HeartbeatPayloadSource, HeartbeatGate {
    private final ProviderStore storeProvider;
    private final Set consumers;
    private final Executor backgroundExecutor;
    private final ProviderStore infoProvider;
    private final Context applicationContext;

    /**
     * The store is supplied as a lambda, so createStore runs when the lambda is invoked, not when
     * the constructor runs.
     */
    private HeartbeatController(Context context, String tag, Set items, ProviderStore provider, Executor executor) {
        this(
                () -> createStore(context, tag),
                items,
                executor,
                provider,
                context);
    }

    // Builder
    public static ComponentBuilder createComponent() {
        ComponentKey<Executor> executorKey =
                ComponentKey.qualified(ExecutorKey.class, Executor.class);
        return ComponentBuilder
                .builder(HeartbeatController.class, HeartbeatPayloadSource.class,
                        HeartbeatGate.class)
                .add(Dependency.required(Context.class))
                .add(Dependency.required(FirebaseApp.class))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .add(Dependency.requiredProvider(HeartbeatInfoProvider.class))
                .add(Dependency.requiredQualified(executorKey))
                .factory(
                        container ->
                                createInstance(executorKey, container))
                .build();
    }

    // Component Factory
    private static HeartbeatController createInstance(
            ComponentKey<Executor> componentKey,
            ComponentContainer componentContainer) {
        Context context = (Context) componentContainer.get(Context.class);
        String appId = (
                (FirebaseApp) componentContainer.get(
                        FirebaseApp.class))
                .getPersistenceKey();
        // The consumer set is only tested for being empty, in recordHeartbeatAsync.
        Set agentSet =
                componentContainer.getSet(HeartBeatConsumer.class);
        ProviderStore infoProvider = componentContainer.getProvider(HeartbeatInfoProvider.class);
        Executor executor = (Executor) componentContainer.getQualified(componentKey);
        return new HeartbeatController(context, appId, agentSet, infoProvider, executor);
    }

    // Payload Builder (Base64/Gzip JSON Encoder)
    private String buildHeartbeatPayload() throws IOException, JSONException {
        // Reading and clearing happen under the same lock that recordHeartbeat takes, so no entry
        // can be recorded between them. The entries are cleared before encoding, so an exception
        // below leaves them removed.
        synchronized (this) {
            HeartbeatStore store = (HeartbeatStore) storeProvider.get();
            List activeAgents = store.getEntries();
            store.clearEntries();

            JSONArray heartbeatsArray = new JSONArray();
            int i = 0;
            while (i < activeAgents.size()) {
                BaseFirmwareHelper agent = (BaseFirmwareHelper) activeAgents.get(i);
                JSONObject agentObject = new JSONObject();
                agentObject.put("agent", agent.getAgent());
                agentObject.put("dates", new JSONArray(agent.getDates()));
                heartbeatsArray.put(agentObject);
                ++i;
            }

            // The resulting shape is {"heartbeats":[{"agent":…,"dates":[…]}],"version":"2"}, with
            // one object per stored entry.
            JSONObject result = new JSONObject();
            result.put("heartbeats", heartbeatsArray);
            result.put("version", "2");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 11 = URL_SAFE | NO_WRAP | NO_PADDING
            try (Base64OutputStream base64OutputStream =
                         new Base64OutputStream(byteArrayOutputStream, 11)) {
                // Gzip writes into the base64 stream, so the bytes are compressed first and
                // encoded second. The inner try closes gzip first, which flushes its trailer into
                // the base64 stream before that stream closes and writes its final characters.
                try (OutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream)) {
                    String jsonString = result.toString();
                    gzipOutputStream.write(jsonString.getBytes("UTF-8"));
                }
            }
            // Base64 output is ASCII, so decoding it as UTF-8 returns exactly the encoded text.
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    // Store Factory
    private static HeartbeatStore createStore(
            Context context, String appId) {
        return new HeartbeatStore(context, appId);
    }

    // Heartbeat Recorder
    private Void recordHeartbeat() {
        synchronized (this) {
            ((HeartbeatStore) storeProvider.get()).record(
                    System.currentTimeMillis(), (
                            (HeartbeatInfoProvider) infoProvider.get()).getUserAgent());
            return null;
        }
    }

    @Override
    public Task getPayloadTask() {
        // While the user is locked, the payload is an empty string and the store is not read or
        // cleared.
        if (!UserManagerCompat.isUserUnlocked(applicationContext))
            return Tasks.forResult("");

        return Tasks.call(backgroundExecutor, () -> buildHeartbeatPayload());
    }

    @Override
    public synchronized HeartbeatScope checkHeartbeatScope(String tag) {
        HeartbeatStore store;
        long now = System.currentTimeMillis();
        store = (HeartbeatStore) storeProvider.get();
        if (store.isGlobalDue(now)) {
            store.markGlobalSent();
            return HeartbeatScope.GLOBAL;
        }
        return HeartbeatScope.NONE;
    }

    // Async Trigger
    public Task recordHeartbeatAsync() {
        // Nothing is recorded when no consumers are registered or the user is still locked; both
        // cases return an already completed task with a null result.
        if (consumers.size() <= 0)
            return Tasks.forResult(null);

        if (!UserManagerCompat.isUserUnlocked(applicationContext))
            return Tasks.forResult(null);

        return Tasks.call(backgroundExecutor, () -> recordHeartbeat());
    }

    // Constructor
    HeartbeatController(ProviderStore provider, Set items, Executor executor,
                        ProviderStore provider2, Context context) {
        storeProvider = provider;
        consumers = items;
        backgroundExecutor = executor;
        infoProvider = provider2;
        applicationContext = context;
    }
}
