package com.pridavo.sdk.business.login1;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules login rests on that need no app: login type names, and the region a uid carries. */
public class LoginRulesTest {

    @Test
    public void loginTypesParseByTheirExactServerNamesOnly() {
        for (LoginType t : LoginType.values()) assertEquals(t, LoginType.Companion.parse(t.name()));
        assertEquals(LoginType.huawei, LoginType.Companion.parseType("huawei"));
        // "token" and "device" are login modes, not types; names are case-sensitive
        assertNull(LoginType.Companion.parse("token"));
        assertNull(LoginType.Companion.parse("device"));
        assertNull(LoginType.Companion.parse("FB"));
        assertNull(LoginType.Companion.parse(""));
    }

    @Test
    public void uidRegionIsTheSecondPartAndCountryTheUppercasedThird() {
        assertEquals(new RegionInfo("eu", "DE"), LoginState.Companion.parseRegionInfo("u:eu:de:123"));
        // the id part may itself hold colons
        assertEquals(new RegionInfo("us", "US"), LoginState.Companion.parseRegionInfo("u:us:us:1:2"));
        assertNull(LoginState.Companion.parseRegionInfo("u:eu:de"));
        assertNull(LoginState.Companion.parseRegionInfo("u::de:1"));
        assertNull(LoginState.Companion.parseRegionInfo("u:eu::1"));
        assertNull(LoginState.Companion.parseRegionInfo("d:did_abc"));
        // a server user whose uid carries no region is refused
        String user = "{\"u\":\"%s\",\"rt\":1,\"rn\":false,\"n\":\"\",\"p\":\"\",\"e\":\"\",\"lk\":\"fb\",\"tk\":\"t\",\"te\":1,\"it\":\"i\",\"ite\":1}";
        assertNull(PlatformUserSelfData.parseUser(String.format(user, "u:1234")));
        PlatformUserSelfData ok = PlatformUserSelfData.parseUser(String.format(user, "u:jp:jp:7"));
        assertEquals(new RegionInfo("jp", "JP"), ok.getSession());
    }
}
