-- Rebuild languages (form/server/function/Rebuild.rebuildLanguages, run on live): puts the
-- interface texts back to the shipped language, English as LanguageID 1. The columns that
-- Language.loadFromDatabase added have the English texts of Language.java as defaults; the four
-- page texts (mediumtext, no default) are set here.
DELETE FROM guilanguage;
INSERT INTO guilanguage (LanguageID,LocaleKommaSeperator,LocaleName,LocaleIcon,LanguageName,PageHeader,PageFooter,LoginHeader,LoginFooter) VALUES (1,0,'en_UK','icons\\language\\gb.png','English','LanlaRex','','<h3>Login</h3>','');
