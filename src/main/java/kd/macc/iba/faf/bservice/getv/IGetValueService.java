/*
 * The service that fetches a get-value model's data into its table.
 */
package kd.macc.iba.faf.bservice.getv;

import java.util.Set;

public interface IGetValueService {

    /** Fills the model's table with the source rows of those keys, all of them when it is empty. */
    void syncdata(Set<Object> keys);
}
