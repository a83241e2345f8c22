package com.brinolia.exception;

public class GetResultException extends RuntimeException {
    public GetResultException(String message) {
        super(message);
    }
}
