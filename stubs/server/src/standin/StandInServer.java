package standin;

/** Stand-in backend (placeholder; being written). */
public class StandInServer {
    public static StandInServer start(int port) { return new StandInServer(); }
    public void stop() {}
    public static void main(String[] args) {
        System.out.println("stand-in server");
    }
}
