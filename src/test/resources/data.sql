INSERT INTO zw_m_device_info (id, device_number, device_type, flag) VALUES
    ('d1', 'T001', 1, 1), ('d2', 'T002', 2, 1), ('d3', 'T003', 11, 1), ('d4', 'T004', 1, 1);
INSERT INTO zw_m_sim_card_info (id, simcard_number, flag) VALUES
    ('s1', '13800138000', 1), ('s2', '13900139000', 1), ('s3', '013700137000', 1), ('s4', '13600136000', 1);
INSERT INTO zw_m_vehicle_info (id, brand, plate_color, flag) VALUES
    ('v1', '京A12345', 2, 1), ('v2', '京B22222', 1, 1), ('v3', '沪C33333-x', 1, 1), ('v4', '京D44444', 2, 1);
INSERT INTO zw_m_config (id, device_id, sim_card_id, vehicle_id, flag) VALUES
    ('c1', 'd1', 's1', 'v1', 1), ('c2', 'd2', 's2', 'v2', 1), ('c3', 'd3', 's3', 'v3', 1), ('c4', 'd4', 's4', 'v4', 0);
