/*
 * Stand-in (part of the replacement server, see ReplacementServer): the routes of SdkRoutes.
 */
package replacement;

final class SdkRoutes {
    private SdkRoutes() {
    }

    static void register(ReplacementServer server) {
    }
}
