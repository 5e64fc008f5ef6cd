[playlist]
File1=remote_track.mp3
Title1=Localhost Media Server - Remote Track
Length1=3
File2=live
Title2=Localhost Media Server - Live
Length2=-1
NumberOfEntries=2
Version=2
