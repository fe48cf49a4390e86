-- Schema of wktech.db, which the Flutter side creates and fills; the native code reads it.
-- Each default equals the value that the activities fall back to when a setting can't be read.
CREATE TABLE IF NOT EXISTS prints (
    id INTEGER PRIMARY KEY,
    store_name TEXT DEFAULT '',
    labe1 INTEGER DEFAULT 2,
    labe2 INTEGER DEFAULT 1,
    print_mode INTEGER DEFAULT 0,
    beizhu TEXT DEFAULT '',
    small_labe INTEGER DEFAULT 3,
    font INTEGER DEFAULT 40,
    discount_label_mode INTEGER DEFAULT 0,
    standard_label_labe1 INTEGER DEFAULT 2,
    standard_label_labe2 INTEGER DEFAULT 1,
    double_row_label_labe1 INTEGER DEFAULT 2,
    double_row_label_labe2 INTEGER DEFAULT 1,
    dual_price_label_font_size INTEGER DEFAULT 30,
    price_font_size_58x40 INTEGER DEFAULT 100,
    price_font_size_40x30 INTEGER DEFAULT 80,
    line_spacing_40x30 INTEGER DEFAULT 0,
    store_name_font_size_58x40 INTEGER DEFAULT 30,
    store_name_font_size_40x30 INTEGER DEFAULT 24,
    standard_price_font_size INTEGER DEFAULT 100,
    standard_wholesale_price_font_size INTEGER DEFAULT 80,
    standard_retail_price_label_font_size INTEGER DEFAULT 30,
    standard_wholesale_price_label_font_size INTEGER DEFAULT 30,
    standard_store_name_font_size INTEGER DEFAULT 30,
    standard_product_name_font_size INTEGER DEFAULT 27,
    discount_price_font_size INTEGER DEFAULT 70,
    discount_wholesale_price_font_size INTEGER DEFAULT 40,
    discount_store_name_font_size INTEGER DEFAULT 30,
    discount_product_name_font_size INTEGER DEFAULT 24,
    double_row_price_font_size INTEGER DEFAULT 100,
    double_row_store_name_font_size INTEGER DEFAULT 45,
    double_row_product_name_font_size INTEGER DEFAULT 24,
    double_row_store_name_font_type INTEGER DEFAULT 0,
    double_row_store_name_font_family TEXT DEFAULT 'default',
    show_store_name INTEGER DEFAULT 1,
    show_articulo_id INTEGER DEFAULT 1,
    label_40x30_mode INTEGER DEFAULT 0,
    currency_symbol TEXT DEFAULT '€',
    currency_symbol_position INTEGER DEFAULT 1
);

CREATE TABLE IF NOT EXISTS possettings (
    id INTEGER PRIMARY KEY,
    store_name TEXT DEFAULT '',
    show_store_name INTEGER DEFAULT 0,
    show_order_number INTEGER DEFAULT 1
);

CREATE TABLE IF NOT EXISTS sale_summary (
    sale_order_number TEXT PRIMARY KEY,
    original_amount REAL DEFAULT 0,
    final_amount REAL DEFAULT 0,
    total_payment REAL DEFAULT 0,
    change_amount REAL DEFAULT 0,
    discount_percentage REAL DEFAULT 0,
    operator TEXT DEFAULT '',
    created_at TEXT,
    total_quantity INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS sale_details (
    sale_order_number TEXT NOT NULL,
    sequence INTEGER NOT NULL,
    article_id TEXT,
    name TEXT DEFAULT '',
    quantity INTEGER DEFAULT 0,
    unit_price REAL DEFAULT 0,
    discount REAL DEFAULT 0
);
