/*
 * Stand-in for the platform's app-start hook: the platform calls start() when it loads the app.
 */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {

    void start();
}
