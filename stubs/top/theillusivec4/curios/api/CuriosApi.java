// Stand-in for Curios (1.18.2) top.theillusivec4.curios.api.CuriosApi: entry point to the curios helper.
package top.theillusivec4.curios.api;

import top.theillusivec4.curios.api.type.util.ICuriosHelper;
import top.theillusivec4.curios.common.PlayerCurios;

public final class CuriosApi {
    private static final ICuriosHelper HELPER = new PlayerCurios.Helper();

    private CuriosApi() {}

    public static ICuriosHelper getCuriosHelper() { return HELPER; }
}
