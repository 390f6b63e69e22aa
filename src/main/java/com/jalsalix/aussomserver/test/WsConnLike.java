/*
 * Declares the websocket-connection methods that MockWsConnObj implements, each taking the script
 * environment and argument list and returning an Aussom value. The methods cover sending text and
 * bytes, registering message, binary, close and error callbacks, closing, and reading the request
 * path, query string, source address and headers.
 */
package com.jalsalix.aussomserver.test;

import com.aussom.Environment;
import com.aussom.types.AussomType;

import java.util.ArrayList;

/**
 * Common websocket connection interface, implemented by
 * {@link MockWsConnObj} (the test double).
 */
public interface WsConnLike {
    AussomType send(Environment env, ArrayList<AussomType> args);
    AussomType sendBytes(Environment env, ArrayList<AussomType> args);
    AussomType onMessage(Environment env, ArrayList<AussomType> args);
    AussomType onBinary(Environment env, ArrayList<AussomType> args);
    AussomType onClose(Environment env, ArrayList<AussomType> args);
    AussomType onError(Environment env, ArrayList<AussomType> args);
    AussomType close(Environment env, ArrayList<AussomType> args);
    AussomType getReqPath(Environment env, ArrayList<AussomType> args);
    AussomType getQueryString(Environment env, ArrayList<AussomType> args);
    AussomType getSrcAddress(Environment env, ArrayList<AussomType> args);
    AussomType getReqHeaders(Environment env, ArrayList<AussomType> args);
}
