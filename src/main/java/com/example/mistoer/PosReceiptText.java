/*
 * Supplies the fixed labels and printf templates for a point-of-sale receipt in Spanish,
 * Portuguese or Chinese. forLocale normalizes a language and a country string and picks one set,
 * and format then fills a template using that set's Locale. Amount templates take a number and
 * then a suffix string; the discount template takes an int percent first.
 */
package com.example.mistoer;

import java.util.Locale;

final class PosReceiptText {
    /**
     * Drives number formatting in format; when no valid country is given, its country falls back
     * to ES, PT or CN by language.
     */
    final Locale locale;
    final String date;
    final String order;
    final String operator;
    final String quantity;
    final String product;
    final String columns;
    final String total;
    /**
     * "%%" prints a literal percent sign, so args are percent, amount, suffix; for example 10,
     * 2.5, "€" prints "Descuento(10%): -2.50€" under a dot-decimal locale.
     */
    final String discount;
    final String finalTotal;
    final String paid;
    final String change;
    final String thanks;
    final String welcome;

    private PosReceiptText(
            Locale locale,
            String date,
            String order,
            String operator,
            String quantity,
            String product,
            String columns,
            String total,
            String discount,
            String finalTotal,
            String paid,
            String change,
            String thanks,
            String welcome
    ) {
        this.locale = locale;
        this.date = date;
        this.order = order;
        this.operator = operator;
        this.quantity = quantity;
        this.product = product;
        this.columns = columns;
        this.total = total;
        this.discount = discount;
        this.finalTotal = finalTotal;
        this.paid = paid;
        this.change = change;
        this.thanks = thanks;
        this.welcome = welcome;
    }

    static PosReceiptText forLocale(String language, String country) {
        // Keeps only the lowercased part before the first '-' or '_', so "pt_BR" gives "pt" and "
        // ES-mx " gives "es"; a null language counts as "zh".
        String normalizedLanguage = language == null ? "zh" : language.trim().toLowerCase(Locale.ROOT).split("[-_]", 2)[0];
        String normalizedCountry = country == null ? "" : country.trim().toUpperCase(Locale.ROOT);
        // Only exactly two letters survive, so " br " becomes "BR" while "BRA" or "" falls back to
        // the language's default country.
        if (!normalizedCountry.matches("[A-Z]{2}")) {
            normalizedCountry = "";
        }

        // Any other language, such as "en" or an empty string, takes the Chinese branch.
        switch (normalizedLanguage) {
            case "es":
                return new PosReceiptText(
                        new Locale("es", normalizedCountry.isEmpty() ? "ES" : normalizedCountry),
                        "Fecha: ", "No.POS", "Operador: ", "Total piezas: ",
                        "Producto\n", "Cant.  Precio  Desc.  Importe\n",
                        "Total:        %.2f%s\n", "Descuento(%d%%): -%.2f%s\n",
                        "Total final:  %.2f%s\n", "Pagado:        %.2f%s\n",
                        "Cambio:        -%.2f%s\n", "\n¡Gracias por su compra!\n",
                        "¡Bienvenido de nuevo!\n\n\n"
                );
            case "pt":
                return new PosReceiptText(
                        new Locale("pt", normalizedCountry.isEmpty() ? "PT" : normalizedCountry),
                        "Data: ", "N.º POS", "Operador: ", "Total artigos: ",
                        "Produto\n", "Qtd.  Preço  Desc.  Valor\n",
                        "Total:        %.2f%s\n", "Desconto(%d%%): -%.2f%s\n",
                        "Total final:  %.2f%s\n", "Pago:          %.2f%s\n",
                        "Troco:         -%.2f%s\n", "\nObrigado pela sua compra!\n",
                        "Volte sempre!\n\n\n"
                );
            case "zh":
            default:
                return new PosReceiptText(
                        new Locale("zh", normalizedCountry.isEmpty() ? "CN" : normalizedCountry),
                        "日期: ", "单号: POS", "操作员: ", "总件数: ",
                        "商品\n", "数量  单价  折扣  金额\n",
                        "合计:        %.2f%s\n", "折扣(%d%%): -%.2f%s\n",
                        "折后合计:    %.2f%s\n", "实收:        %.2f%s\n",
                        "找零:        -%.2f%s\n", "\n谢谢惠顾！\n",
                        "欢迎再次光临！\n\n\n"
                );
        }
    }

    /**
     * Formats with the stored locale, so %.2f of 12.5 prints "12,50" for es_ES or pt_PT but
     * "12.50" for zh_CN.
     */
    String format(String template, Object... args) {
        return String.format(locale, template, args);
    }
}
