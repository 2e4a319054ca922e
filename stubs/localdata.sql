-- The web app's local data in Aavam.db (its web part is not among the files): the logged-in agent, the accounts of
-- the last sync, receipts collected since, and a new customer with a new account, all waiting to be sent.
INSERT INTO UserSessionMaster (nAgId, nBranchID, nUserId) VALUES (12, 855, 7);
INSERT INTO AccountMaster (nAcID, nCustID, cAcStatus, nBranchID, nSchID, nAgentId, nColAgentId, nCurBal, Totalcredit, cFlag, cIsSync, dlastvrdt) VALUES
  (1001, 501, 'O', 855, 1, 12, 12, 1000, 1000, 'A', 'Y', '2026-12-01 10:00:00'),
  (1002, 502, 'O', 855, 1, 12, 12, 500, 500, 'A', 'Y', '2026-11-30 17:30:00'),
  (1003, 502, 'O', 855, 1, 12, 12, 100, 18150, 'A', 'Y', '2026-06-01 12:00:00');
INSERT INTO TransactionMaster (dVrDate, nCrAmt, nPaneltyAmt, nAcId, nVrNo, cIsSync, nDrAmt, nDocType, nAmtType, dCreateDate, cFlag, cScrollMode) VALUES
  ('2026-12-18', 100, 0, 1001, 1, 'N', 0, 1, 1, '2026-12-18 09:10:00', 'A', 'C'),
  ('2026-12-18', 50, 0, 1002, 2, 'N', 0, 1, 1, '2026-12-18 09:25:00', 'A', 'C');
INSERT INTO CustomerMaster (nCustId, cFName, cLName, cFatherName, dDob, nAge, cGender, cAddress, nStateId, nDistrictId, nCityId, cPIN, cPhone, nBranchId, cMaritalStatus, cPan, cFlag, dCreatedate, cCustType, cIsSync) VALUES
  (-1, 'Kiran', 'D''Costa', 'Dilip', '1995-07-21', 31, 'F', '7 Lake Road', 1, 3, 7, '411003', '9800000004', 855, 'S', 'ABCPS3456D', 'N', '2026-12-18 09:40:00', 'I', 'N');
INSERT INTO AccountMaster (nAcID, nCustID, cAcStatus, nBranchID, nSchID, nHolderTYpe, nAgentId, nColAgentId, cPRDMode, nPRD, nPrincipalAmt, cAcType, cFlag, cIsSync) VALUES
  (-1, -1, 'O', 855, 1, 1, 12, 12, 'D', 12, 36500, 'S', 'N', 'N');
