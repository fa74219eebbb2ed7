// Part of the replacement of the platform client library (stand-in for the maker's library, which no registry serves).
package com.lorbezo.platform.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.lorbezo.platform.Serializer;
import com.lorbezo.platform.client.requests.ReadRequest;
import com.lorbezo.platform.util.TimeoutException;

import java.util.ArrayList;
import java.util.List;

/** Waits for platform tasks (GET /api/v2/tasks/{token}/) to be DONE and converts their results. */
public class TaskPoller {
    private static final long POLL_INTERVAL_MILLIS = 1000;

    private final AuthenticatedMetadataClient mClient;

    public TaskPoller(AuthenticatedMetadataClient client) {
        mClient = client;
    }

    /** Results in the order of the ids; throws TimeoutException when they are not all done in time. */
    public <T> List<T> waitForCompletion(List<String> taskIds, long timeoutMillis, Class<T> resultType)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        List<T> results = new ArrayList<>();
        for (String taskId : taskIds) {
            JsonNode task = mClient.get(ReadRequest.forTask(taskId));
            while (task == null || !"DONE".equals(task.path("status").asText())) {
                if (System.currentTimeMillis() >= deadline) {
                    throw new TimeoutException("Task " + taskId + " did not complete within " + timeoutMillis + " ms");
                }
                Thread.sleep(POLL_INTERVAL_MILLIS);
                task = mClient.get(ReadRequest.forTask(taskId));
            }
            results.add(Serializer.INSTANCE.convertValue(task.get("result"), resultType));
        }
        return results;
    }
}
