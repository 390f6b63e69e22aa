/*
 * Declares a set of request and response operations that share one calling shape: each takes the
 * calling Environment plus a list of Aussom arguments and returns an AussomType, the same shape as
 * the Aussom-callable methods on FakeListener. An implementing class supplies every method, and
 * callers go through this type without knowing the concrete class.
 */
package com.jalsalix.aussomserver.test;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomType;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Only a few methods declare checked exceptions; callers of those must handle aussomException,
 * IOException or both, while the rest can be called without a try block.
 */
public interface HttpReqLike {
    public AussomType getReqPath(Environment env, ArrayList<AussomType> args);
    public AussomType getReqMethod(Environment env, ArrayList<AussomType> args);
    public AussomType getReqCharset(Environment env, ArrayList<AussomType> args);
    public AussomType getReqScheme(Environment env, ArrayList<AussomType> args);
    public AussomType getReqURI(Environment env, ArrayList<AussomType> args);
    public AussomType getReqURL(Environment env, ArrayList<AussomType> args);
    public AussomType getReqContentLength(Environment env, ArrayList<AussomType> args);
    /**
     * The only plain request getter that declares aussomException, so an implementation may signal
     * failure by throwing instead of returning a value.
     */
    public AussomType getReqStartTime(Environment env, ArrayList<AussomType> args) throws aussomException;
    public AussomType getReqHeaders(Environment env, ArrayList<AussomType> args);
    public AussomType getReqCookies(Environment env, ArrayList<AussomType> args);
    public AussomType getHost(Environment env, ArrayList<AussomType> args);
    public AussomType getAddress(Environment env, ArrayList<AussomType> args);
    public AussomType getPort(Environment env, ArrayList<AussomType> args);
    public AussomType getSrcHost(Environment env, ArrayList<AussomType> args);
    public AussomType getSrcAddress(Environment env, ArrayList<AussomType> args);
    public AussomType getSrcPort(Environment env, ArrayList<AussomType> args);
    public AussomType getProtocol(Environment env, ArrayList<AussomType> args);
    public AussomType getQueryString(Environment env, ArrayList<AussomType> args);
    public AussomType getQueryParams(Environment env, ArrayList<AussomType> args);
    public AussomType getPathParams(Environment env, ArrayList<AussomType> args);
    /**
     * Declares both aussomException and IOException, so a caller has to handle both checked
     * exceptions.
     */
    public AussomType getReq(Environment env, ArrayList<AussomType> args) throws aussomException, IOException;
    public AussomType getBody(Environment env, ArrayList<AussomType> args);
    public AussomType formSubmitted(Environment env, ArrayList<AussomType> args);
    /**
     * This method and the streaming variant below both declare IOException and aussomException, so
     * either checked exception can reach the caller.
     */
    public AussomType getFormData(Environment env, ArrayList<AussomType> args) throws IOException, aussomException;
    public AussomType getStreamingFormData(Environment env, ArrayList<AussomType> args) throws IOException, aussomException;
    public AussomType getRespBytesSent(Environment env, ArrayList<AussomType> args);
    public AussomType getRespContentLength(Environment env, ArrayList<AussomType> args);
    public AussomType getRespCharset(Environment env, ArrayList<AussomType> args);
    public AussomType getRespHeaders(Environment env, ArrayList<AussomType> args);
    public AussomType getRespCookies(Environment env, ArrayList<AussomType> args);
    /**
     * The only response getter that declares aussomException; the other response getters declare
     * no checked exceptions.
     */
    public AussomType getResp(Environment env, ArrayList<AussomType> args) throws aussomException;
    public AussomType putHeader(Environment env, ArrayList<AussomType> args);
    public AussomType setStatusCode(Environment env, ArrayList<AussomType> args);
    public AussomType send(Environment env, ArrayList<AussomType> args);
    public AussomType sendBytes(Environment env, ArrayList<AussomType> args);
    /**
     * Of the three send methods, only this one declares IOException; send and sendBytes declare no
     * checked exceptions.
     */
    public AussomType sendChunk(Environment env, ArrayList<AussomType> args) throws IOException;
    public AussomType setCookie(Environment env, ArrayList<AussomType> args);
    public AussomType addPathParam(Environment env, ArrayList<AussomType> args);
    public AussomType addQueryParam(Environment env, ArrayList<AussomType> args);
}
