/*
 * Part of the API stand-in (see ApiStub): the queue endpoints.
 */
package stubs;

final class QueueEndpoints {

    static void register(ApiStub stub) {
    }
}
