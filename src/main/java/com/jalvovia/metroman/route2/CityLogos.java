/*
 * Maps a city file code to the drawable resource of that city's logo. It does so with one chained
 * conditional that compares the code against a fixed set of two-letter literals.
 */
package com.jalvovia.metroman.route2;

import com.jalvovia.sitongbada.R;

public class CityLogos {
    /**
     * Each branch calls equals on the literal, not on the argument, so a null or unrecognised code
     * does not throw. Such a code falls through to the last branch, which returns the same
     * drawable as the "sh" branch.
     */
    public static int cityLogoRes(String fileCode) {
        // The literals are all distinct, so the branch order does not change the result. A new
        // city needs its own branch placed before the final fallback; otherwise it silently gets
        // the fallback logo.
        return "bj".equals(fileCode) ? R.drawable.logo_bj
                : "cc".equals(fileCode) ? R.drawable.logo_cc
                : "cd".equals(fileCode) ? R.drawable.logo_cd
                : "cq".equals(fileCode) ? R.drawable.logo_cq
                : "cs".equals(fileCode) ? R.drawable.logo_cs
                : "dg".equals(fileCode) ? R.drawable.logo_dg
                : "dl".equals(fileCode) ? R.drawable.logo_dl
                : "fz".equals(fileCode) ? R.drawable.logo_fz
                : "gx".equals(fileCode) ? R.drawable.logo_gx
                : "gy".equals(fileCode) ? R.drawable.logo_gy
                : "gz".equals(fileCode) ? R.drawable.logo_gz
                : "hb".equals(fileCode) ? R.drawable.logo_hb
                : "hf".equals(fileCode) ? R.drawable.logo_hf
                : "hk".equals(fileCode) ? R.drawable.logo_hk
                : "hz".equals(fileCode) ? R.drawable.logo_hz
                : "jn".equals(fileCode) ? R.drawable.logo_jn
                : "km".equals(fileCode) ? R.drawable.logo_km
                : "lz".equals(fileCode) ? R.drawable.logo_lz
                : "nb".equals(fileCode) ? R.drawable.logo_nb
                : "nc".equals(fileCode) ? R.drawable.logo_nc
                : "nj".equals(fileCode) ? R.drawable.logo_nj
                : "nn".equals(fileCode) ? R.drawable.logo_nn
                : "qd".equals(fileCode) ? R.drawable.logo_qd
                : "sh".equals(fileCode) ? R.drawable.logo_sh
                : "sj".equals(fileCode) ? R.drawable.logo_sj
                : "su".equals(fileCode) ? R.drawable.logo_su
                : "sy".equals(fileCode) ? R.drawable.logo_sy
                : "sz".equals(fileCode) ? R.drawable.logo_sz
                : "tb".equals(fileCode) ? R.drawable.logo_tb
                : "tj".equals(fileCode) ? R.drawable.logo_tj
                : "wh".equals(fileCode) ? R.drawable.logo_wh
                : "wl".equals(fileCode) ? R.drawable.logo_wl
                : "wx".equals(fileCode) ? R.drawable.logo_wx
                : "wz".equals(fileCode) ? R.drawable.logo_wz
                : "xa".equals(fileCode) ? R.drawable.logo_xa
                : "xm".equals(fileCode) ? R.drawable.logo_xm
                : "zz".equals(fileCode) ? R.drawable.logo_zz
                : R.drawable.logo_sh;
    }
}
