/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/** Changes the current user's password. */
public interface UpdatePasswordService extends DFCapability {

    boolean isMyPasswordExpired();

    void updateMyPassword(String oldPassword, String newPassword);
}
