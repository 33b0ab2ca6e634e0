// Stand-in for androidx.databinding.DataBinderMapper (androidx databinding-runtime, not served by Maven Central):
// only the member the app's generated mapper uses.
package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Maps layouts to their generated binding classes; a mapper may depend on the mappers of libraries.
 */
public abstract class DataBinderMapper {

    /**
     * @return the mappers of the libraries this mapper depends on
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
