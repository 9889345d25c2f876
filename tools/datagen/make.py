"""Writes every binary data file under src/main/resources/bin from the readable definitions in
this folder. Run from the project root: python3 tools/datagen/make.py"""
import importlib
import os
import sys

sys.path.insert(0, os.path.dirname(__file__))

# Each module writes its own files through common.write().
for name in ("render", "world", "menus", "events"):
    importlib.import_module(name).main()
