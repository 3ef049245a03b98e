[playlist]
File1=http://localhost:8000/Audio587704/remote_1.ogg
Title1=Remote track 1
File2=http://localhost:8000/Audio587704/remote_2.ogg
NumberOfEntries=2
Version=2
