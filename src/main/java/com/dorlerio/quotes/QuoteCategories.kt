/*
 * Maps each quote source to the data the app uses for it: the raw resource holding its quotes, a
 * preferences key for its deleted quote numbers, the signature shown after a quote, a display
 * title and a key for its deleted flag. The author constants all share one five-field shape, while
 * CUSTOM_Q and OTHERS_Q both point at the empty raw resource.
 */
package com.dorlerio.quotes

import com.dorlerio.R

enum class QuoteCategories(
    val resourceID:Int,
    val sharedPreferencesKey:String,
    val authorName:String,
    val title:String,
    val isPackageDeletedKey:String
) {
    /**
     * Unlike the author entries, its preferences key names the custom quotes themselves rather
     * than deleted quote numbers.
     */
    CUSTOM_Q(
        R.raw.empty,
        "custom_quotes",
        "-You",
        "You",
        "custom_d"
    ),
    DEFAULT_Q(
    R.raw.default_quotes,
    "deleted_default_quotes_numbers",
    "",
    "DorleRio",
    "default_d"
    ),
    /**
     * Carries no keys, signature or title, only the empty raw resource.
     */
    OTHERS_Q(
        R.raw.empty, "", "", "", ""
    ),

    MARCUS_AURELIUS_Q(
        R.raw.marcus_aurelius_quotes,
        "deleted_m_a_quotes_numbers",
        "-Marcus Aurelius",
        "Marcus Aurelius",
        "marcus_aurelius_d"
    ),
    EPICTETUS_Q(
        R.raw.epictetus_quotes,
        "deleted_epictetus_quotes_numbers",
        "-Epictetus",
        "Epictetus",
        "epictetus_d"
    ),
    TOMAS_BATA_Q(
        R.raw.tomas_bata_quotes,
        "deleted_t_b_quotes_numbers",
        "-Tomas Bata",
        "Tomas Bata",
        "tomas_bata_d"
    ),
    TESLA_Q(
        R.raw.tesla_quotes,
        "deleted_tesla_quotes_numbers",
        "-Nikola Tesla",
        "Nikola Tesla",
        "nikola_tesla_d"
    ),
    HORACE_Q(
        R.raw.horace_quotes,
        "deleted_horace_quotes_numbers",
        "-Horace",
        "Horace",
        "horace_d"
    ),
    ALEX_GREAT_Q(
        R.raw.alex_great_quotes,
        "deleted_alex_great_quotes_numbers",
        "-Alexander the Great",
        "Alexander the Great",
        "alex_great_d"
    ),
    SENECA_Q(
        R.raw.seneca_quotes,
        "deleted_seneca_quotes_numbers",
        "-Seneca",
        "Seneca",
        "seneca_d"
    ),
    ZENO_Q(
        R.raw.zeno_quotes,
        "deleted_zeno_quotes_numbers",
        "-Zeno of Citium",
        "Zeno of Citium",
        "zeno_d"
    )
}
