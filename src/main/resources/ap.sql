CREATE TABLE t_ap_stdconfig (
    fid BIGINT PRIMARY KEY,
    fvalue VARCHAR(255),
    fkey VARCHAR(100),
    fdesc VARCHAR(255)
);
