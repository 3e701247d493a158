/*
 * Stand-in (part of the replacement server, see ReplacementServer): the routes of AppRoutes.
 */
package replacement;

final class AppRoutes {
    private AppRoutes() {
    }

    static void register(ReplacementServer server) {
    }
}
