-- What the Flutter side keeps in wktech.db for a Sunmi device: label settings, receipt settings, one sale.
INSERT INTO prints (id, store_name, print_mode, small_labe, beizhu) VALUES (1, 'Tienda Mistoer', 0, 3, 'Oferta');
INSERT INTO possettings (id, store_name, show_store_name, show_order_number) VALUES (1, 'Tienda Mistoer', 1, 1);
INSERT INTO sale_summary (sale_order_number, original_amount, final_amount, total_payment, change_amount, discount_percentage, operator, created_at, total_quantity)
VALUES ('20261216002', 18.00, 18.00, 20.00, 2.00, 0, 'Luis', '2026-12-16T11:05:00.000', 2);
INSERT INTO sale_details (sale_order_number, sequence, article_id, name, quantity, unit_price, discount) VALUES ('20261216002', 1, 'C3003', 'Vaso de vidrio', 2, 9.00, 0);
