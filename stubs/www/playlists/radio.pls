[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/stream
Title1=Stand-in Radio
Length1=-1
File2=http://127.0.0.1:8765/stream/Stand-in_Radio_Song_Two.wav
Title2=Stand-in Radio Song Two
Length2=2
Version=2
