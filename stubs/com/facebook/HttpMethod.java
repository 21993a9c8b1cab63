package com.facebook;

/**
 * Stand-in for the Facebook SDK's request methods (see Request): the project only reads.
 */
public enum HttpMethod {
    GET
}
