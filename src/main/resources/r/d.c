Keys on the remote screen

Arrows: move the cursor (in scroll mode: scroll the view)
1 or Fire: click
2: double click
3: right click
6: press mouse button 1 (drag), then click to release
0: text box: type text and Send it; Special keys, shortcuts and the clipboard are there too
4: shortcuts such as Ctrl+Alt+Del
5: open the menu (full screen with drawn menu)
7: next zoom factor
8: zoom in to the box
9: fit the whole desktop
*: switch between cursor and scroll mode
#: bar of modifiers and keys: Ctrl, Alt, Shift and Win are held for the next key; Direct ON sends every phone key as it is typed, Direct OFF ends that

Keys bound in Settings send Enter and Backspace.
On a touch screen, a tap brings up the key pad; drag it to move it.

Reader: read the phone's own files.
Disconnect: end the session.
