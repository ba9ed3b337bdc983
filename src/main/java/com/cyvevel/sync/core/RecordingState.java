package com.cyvevel.sync.core;

/** The recorder service's phases: idle, opening the microphone, recording, saving the file. */
public enum RecordingState {
    IDLE,
    STARTING,
    RECORDING,
    SAVING
}
