package com.jalsalix.aussomserver;

import io.undertow.server.HttpServerExchange;

/**
 * Interface for all aussom server apps to implement to have a common
 * single spot to initialize the app and handle any web requests.
 */
public interface AussomServerAppInt {

    /**
     * Initializes the app.
     *
     * @throws Exception Thrown on error.
     */
    void init() throws Exception;

    /**
     * Handles a specific web request.
     *
     * @param exchange The undertow exchange object.
     */
    void handle(HttpServerExchange exchange);

}
