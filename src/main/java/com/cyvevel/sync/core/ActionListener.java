package com.cyvevel.sync.core;

import android.content.Intent;

import com.cyvevel.sync.RecordingActivity;
import com.cyvevel.sync.RecordingService;

/**
 * The recorder page's buttons, by kind: 0 start, or stop and save; 1 and 4 view the recordings; 2
 * back to the menu; 3 open the recorder; 5 back home; 6 start after the first-use guide.
 */
public final class ActionListener implements ActionCallback {
    public final RecordingActivity activity;
    public final int kind;

    public ActionListener(RecordingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // While recording, the button stops and saves, as the notification's action does.
                if (RecordingService.state.state == RecordingState.RECORDING) {
                    activity.startService(new Intent(activity, RecordingService.class)
                            .setAction("com.cyvevel.sync.recording.STOP"));
                } else {
                    activity.startRecording();
                }
                return Unit.INSTANCE;
            case 1:
            case 4:
                activity.openRecordingsDirectory();
                return Unit.INSTANCE;
            case 2:
                activity.recorderPage = false;
                activity.buildContentView();
                return Unit.INSTANCE;
            case 3:
                activity.recorderPage = true;
                activity.buildContentView();
                return Unit.INSTANCE;
            case 5:
                activity.returnHome();
                return Unit.INSTANCE;
            default:
                activity.startRecording();
                return Unit.INSTANCE;
        }
    }
}
