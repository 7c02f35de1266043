/*
 * Starts a headless libGDX application whose create callback loads one Tiled map with
 * TmxMapLoader, prints whether it succeeded, and then ends the process either way.
 */
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;

public class TestLoader {
    public static void main(String[] args) {
        System.out.println("Starting test loader...");
        
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        new HeadlessApplication(new ApplicationAdapter() {
            @Override
            public void create() {
                try {
                    System.out.println("Loading map...");
                    TmxMapLoader loader = new TmxMapLoader();
                    loader.load("maps/city2.tmx");
                    System.out.println("Map loaded successfully!");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after success and after a printed failure alike; without it the headless
                // application would keep looping after create returns.
                System.exit(0);
            }
        }, config);
    }
}
