/*
 * Reads the features object of the membership answer and lets the waiting job go on only when its
 * service's flag is true. Kind 5 serves ScreenshotService with an ActionTask payload; every other
 * kind serves CloudTransferService, whose payload goes to TaskDispatcher 4.
 */
package com.cyvevel.sync.core;

import com.cyvevel.sync.ScreenshotService;
import com.cyvevel.sync.cloud.CloudTransferService;

import org.json.JSONObject;

/** Jobs that wait for the membership answer of SessionClient.submit, selected by kind. */
public final class JobRunnable implements JsonCallback {
    public final int kind;
    public final Object target;
    public final Object payload;

    public JobRunnable(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onResponse(JSONObject response, ApiException error) {
        switch (kind) {
            case 5: {
                // ScreenshotService: a member's start goes on (ActionTask 12), anything else ends it.
                ScreenshotService service = (ScreenshotService) target;
                // A service already destroyed or stopped when the answer arrives ignores it.
                if (service.destroyed || service.stopped) return;
                // features is null after an error or a null answer, so both fall through to the
                // failure path.
                JSONObject features = error == null && response != null ? response.optJSONObject("features") : null;
                if (features != null && features.optBoolean("screenshot")) {
                    ((ActionTask) payload).invoke();
                    return;
                }
                // The server's error message is shown when there is one; a missing feature gets
                // the fixed membership text.
                service.abortWithError(error != null ? error.message : "请先开通 Sync文件会员", false);
                return;
            }
            default: {
                // CloudTransferService: a member's job goes to the worker, anything else ends it.
                CloudTransferService service = (CloudTransferService) target;
                if (service.stopped) return;
                JSONObject features = error == null && response != null ? response.optJSONObject("features") : null;
                if (features != null && features.optBoolean("cloud")) {
                    // The job runs on the service's worker executor, not on the thread that
                    // delivered the answer.
                    service.worker.execute(new TaskDispatcher(4, service, payload));
                    return;
                }
                service.publishState(new TransferState(false, error != null ? error.message : "请先开通 Sync文件会员", null, null, 60));
                return;
            }
        }
    }
}
