/* Part of the working replacement of the absent data framework (com.im.df) over JDBC: names the form of the login options. */
package com.im.df.impl.db;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

public class DBLoginOptionsBeanInfo extends SimpleBeanInfo {

    @Override
    public BeanDescriptor getBeanDescriptor() {
        return new BeanDescriptor(DBLoginOptions.class, DBLoginOptions.Customizer.class);
    }
}
