-- What the Flutter side keeps in wktech.db for a Hipos K60: label settings, receipt settings, one sale.
INSERT INTO prints (id, store_name, print_mode, small_labe, beizhu) VALUES (1, 'Tienda Mistoer', 2, 3, 'Oferta');
INSERT INTO possettings (id, store_name, show_store_name, show_order_number) VALUES (1, 'Tienda Mistoer', 1, 1);
INSERT INTO sale_summary (sale_order_number, original_amount, final_amount, total_payment, change_amount, discount_percentage, operator, created_at, total_quantity)
VALUES ('20261216003', 12.00, 12.00, 12.00, 0, 0, 'Marta', '2026-12-16T12:30:00.000', 1);
INSERT INTO sale_details (sale_order_number, sequence, article_id, name, quantity, unit_price, discount) VALUES ('20261216003', 1, 'D4004', 'Jarra', 1, 12.00, 0);
