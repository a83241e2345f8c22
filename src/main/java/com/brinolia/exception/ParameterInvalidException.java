package com.brinolia.exception;

public class ParameterInvalidException extends RuntimeException {
    public ParameterInvalidException(String message) {
        super(message);
    }
}
