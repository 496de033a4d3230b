CREATE TABLE version (
  version VARCHAR(32) NOT NULL
);
