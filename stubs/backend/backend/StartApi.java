/*
 * Part of the backend stand-in (see Backend): the start path, a_get_info.php.
 */
package backend;

public class StartApi {

    static void register(Backend b) {
    }
}
