package kd.bos.db;

/**
 * Stand-in for the platform's database route: every route leads to the one store of this JVM.
 */
public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
