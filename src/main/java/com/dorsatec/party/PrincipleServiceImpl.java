/*
 * Supplies the current principal as the User held in the Kernel, read with safeGet.
 */
package com.dorsatec.party;

import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.Principal;
import com.dorsatec.kernel.PrincipleService;
import com.dorsatec.kernel.service.Service;

@Service
public class PrincipleServiceImpl implements PrincipleService {
    public Principal getPrincipal() {
        return Kernel.safeGet(User.class);
    }
}
