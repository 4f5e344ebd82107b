package app.elvidex.com.meplay.countrypicker;

/**
 * A country of the picker's list: ISO 3166 alpha-2 code (e.g. "NG"), English name and ISO 4217
 * currency code (e.g. "NGN"; empty where the country has none).
 */
public class Country {

    private final String code;
    private final String name;
    private final String currency;

    Country(String code, String name, String currency) {
        this.code = code;
        this.name = name;
        this.currency = currency;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }
}
