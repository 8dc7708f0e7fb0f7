CREATE TABLE t_ar_accrualaging (
    fid BIGINT PRIMARY KEY,
    fgroupbasis VARCHAR(10)
);
CREATE TABLE t_ar_accrualagingentry (
    fid BIGINT,
    fentryid BIGINT PRIMARY KEY,
    fseq INT,
    fisdaymore BOOLEAN,
    fstartday INT,
    fendday INT,
    fendyear INT,
    fsectionlang VARCHAR(100)
);
