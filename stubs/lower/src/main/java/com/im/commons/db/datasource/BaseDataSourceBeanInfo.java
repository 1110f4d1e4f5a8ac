/* Stand-in for the absent commons library: names the customizer of the JDBC data source. */
package com.im.commons.db.datasource;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class BaseDataSourceBeanInfo extends SimpleBeanInfo {

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(BaseDataSource.class, BaseDataSourceCustomizer.class);
    }
}
