/*
 * Part of the API stand-in (see ApiStub): the control endpoints.
 */
package stubs;

final class ControlEndpoints {

    static void register(ApiStub stub) {
    }
}
