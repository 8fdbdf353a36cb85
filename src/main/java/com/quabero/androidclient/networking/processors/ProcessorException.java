package com.quabero.androidclient.networking.processors;

import com.quabero.androidclient.networking.QuabeRoServiceException;

/**
 * A QuabeRoServiceException that can only be built with a message, so handlers of the parent type
 * also catch it.
 */
public class ProcessorException extends QuabeRoServiceException {
    public ProcessorException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 2026265881382940892L;
}
