// Stand-in for io.flutter.embedding.engine.systemchannels.NavigationChannel (Flutter).
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {

    private String initialRoute;

    public void setInitialRoute(String initialRoute) {
        // Only kept; no route reaches Dart here.
        this.initialRoute = initialRoute;
    }
}
