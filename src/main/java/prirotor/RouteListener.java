/*
 * Callback that receives either a newly loaded Route or a bare failure notice.
 */
package prirotor;

public interface RouteListener {
    void onFailure();
    void onLoaded(Route route);
}
