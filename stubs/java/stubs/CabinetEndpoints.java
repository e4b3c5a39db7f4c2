/*
 * Part of the API stand-in (see ApiStub): the cabinet endpoints.
 */
package stubs;

final class CabinetEndpoints {

    static void register(ApiStub stub) {
    }
}
