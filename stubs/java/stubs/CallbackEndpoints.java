/*
 * Part of the API stand-in (see ApiStub): the callback endpoints.
 */
package stubs;

final class CallbackEndpoints {

    static void register(ApiStub stub) {
    }
}
