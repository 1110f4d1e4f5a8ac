/* Stand-in for the absent data framework's column promotion SPI (com.chemaxon.dif.db.spi.field): only the members the IJC core module calls. */
package com.chemaxon.dif.db.spi.field;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFEntity;

/** Registered in the default Lookup; null answers mean "no opinion". */
public interface PromotableColumnProvider {

    Boolean isPromotable(DFEntity entity, DBTableInfo tableInfo, DBColInfo colInfo);

    Boolean isIncluded(DFEntity entity, DBTableInfo tableInfo, DBColInfo colInfo);
}
