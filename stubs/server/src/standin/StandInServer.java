package standin;

/** Stand-in backend (placeholder; being written). */
public class StandInServer {
    public static void main(String[] args) {
        System.out.println("stand-in server");
    }
}
