/*
 * Stand-in (part of the replacement server, see ReplacementServer): the routes of SalesRoutes.
 */
package replacement;

final class SalesRoutes {
    private SalesRoutes() {
    }

    static void register(ReplacementServer server) {
    }
}
