/*
 * Abstract base with no members of its own, implementing b_2.
 */
package retrofit;

import l1.b_2;

public abstract class BaseResponse implements b_2 {

}
