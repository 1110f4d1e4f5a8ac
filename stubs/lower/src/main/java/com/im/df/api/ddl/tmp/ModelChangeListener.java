/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.ddl.tmp;

import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import java.util.List;

public interface ModelChangeListener {

    void operationChange(List<ModelChangeDescription> changes);
}
