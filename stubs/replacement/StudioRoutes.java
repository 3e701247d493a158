/*
 * Stand-in (part of the replacement server, see ReplacementServer): the routes of StudioRoutes.
 */
package replacement;

final class StudioRoutes {
    private StudioRoutes() {
    }

    static void register(ReplacementServer server) {
    }
}
