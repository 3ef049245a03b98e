[playlist]
File1=http://localhost:8000/Audio567486/stream
Title1=Live stream 1
NumberOfEntries=1
Version=2
