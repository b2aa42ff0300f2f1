/*
 * Gson target for a server reply whose result_data is a user.
 */
package com.ZaldaTo.rec.http;

import com.ZaldaTo.rec.Authorizer;

public class UserResult extends Result<Authorizer.User> {
}
