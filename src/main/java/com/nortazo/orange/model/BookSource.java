/*
 * Lists the sites books can come from, each pairing a domain with a short name, plus manual, which
 * has no domain. of finds a constant by domain and returns null when none matches.
 */
package com.nortazo.orange.model;

import java.util.Arrays;

public enum BookSource {
    tusachvui("tusachvui.com", "tusachvui"),
    truyenfull("truyenfull.vn", "truyenfull"),
    truyenfullcom("truyenfull.com", "truyenfullcom"),
    truyenchu("truyenchu.vn", "truyenchu"),
    aztruyen("aztruyen.com", "aztruyen"),
    dtv("dtv-ebook.com", "dtv"),
    tvn("tvn-eb.com", "tvn"),
    tiemsach("tiemsach.org", "tiemsach"),
    nhasachmienphi("nhasachmienphi.com", "nhasachmienphi"),
    thuviensach("thuviensach.vn", "thuviensach"),
    thuvienpdf("thuvienpdf.com", "thuvienpdf"),
    isach("isach.info", "isach"),
    hieusach24h("hieusach24h.com", "hieusach24h"),
    truyenvn("truyenvnmoi.com", "truyenvn"),
    alotruyentranh("alotruyentranh.com", "alotruyentranh"),
    nhattruyenz("nhattruyenz.com", "nhattruyenz"),
    nhattruyen24("nhattruyen24.com", "nhattruyen24"),
    nettruyento("nettruyento.com", "nettruyento"),
    nettruyenio("nettruyenio.com", "nettruyenio"),
    nettruyenus("nettruyenus.com", "nettruyenus"),
    nettruyenup("nettruyenup.vn", "nettruyenup"),
    tudiendanhngon("tudiendanhngon.vn", "tudiendanhngon"),
    nghetruyenma("nghetruyenma.net", "nghetruyenma"),
    tramsach("tramsach.vn", "tramsach"),
    truyenfic("truyenfic.com", "truyenfic"),
    sachhoc("sachhoc.com", "sachhoc"),

    manual("", "manual"),
    ;


    private String domain;
    private String name;

    BookSource(String domain, String name) {
        this.domain = domain;
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    public static BookSource of(String domain) {
        // A linear scan in declaration order that compares with equals, so case and any www prefix
        // must match exactly. A null argument matches nothing and returns null.
        return Arrays.stream(BookSource.values()).filter(v -> v.getDomain().equals(domain)).findFirst().orElse(null);
    }
}
