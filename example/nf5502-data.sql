-- What the Flutter side keeps in wktech.db for an NF5502 device: label settings, receipt settings, one sale.
INSERT INTO prints (id, store_name, print_mode, small_labe, beizhu) VALUES (1, 'Tienda Mistoer', 0, 3, 'Oferta');
INSERT INTO possettings (id, store_name, show_store_name, show_order_number) VALUES (1, 'Tienda Mistoer', 1, 1);
INSERT INTO sale_summary (sale_order_number, original_amount, final_amount, total_payment, change_amount, discount_percentage, operator, created_at, total_quantity)
VALUES ('20261216001', 25.50, 22.95, 30.00, 7.05, 10, 'Ana', '2026-12-16T10:15:30.000', 3);
INSERT INTO sale_details (sale_order_number, sequence, article_id, name, quantity, unit_price, discount) VALUES ('20261216001', 1, 'A1001', 'Taza de cerámica', 2, 7.50, 0);
INSERT INTO sale_details (sale_order_number, sequence, article_id, name, quantity, unit_price, discount) VALUES ('20261216001', 2, 'B2002', 'Tetera azul', 1, 10.50, 0);
