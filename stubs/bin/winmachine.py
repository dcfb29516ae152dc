"""Reader of the described Windows machine that the stand-ins for reg, wmic and cscript share.

The folder $WINDOWS_MACHINE holds:
- registry.reg: the registry as text in the form `reg export` writes ([key], "Name"="text",
  "Name"=dword:0000007d, "Name"=hex:d3,07,05,00, @ for the default value), plus one extra form,
  "Name"=expand:"text", for REG_EXPAND_SZ text. Keys match without regard to case, and a key
  exists when it or a key below it is written.
- machine.txt: one record a line, fields separated by |, # for comments:
    account|name|SID|flags        name DOMAIN\\user for a domain account; flags: disabled logged-on
    group|name|SID|domain|scope|type|comment
    member|group name|member name (an account or a group)
    service|name|display name|state|start mode|binary path
    process|image name
    file|path|version|date
    computer|name                 the machine's name, WINDOWS when not given
- loaded-hives: written by `reg load`, one "SID<TAB>hive file" line a loaded user hive.
"""
import os
import re
import sys

HIVES = {'HKLM': 'HKEY_LOCAL_MACHINE', 'HKU': 'HKEY_USERS', 'HKCU': 'HKEY_CURRENT_USER', 'HKCR': 'HKEY_CLASSES_ROOT'}
NOT_FOUND = 'ERROR: The system was unable to find the specified registry key or value.'


def fail(message, code=1):
    sys.stderr.write(message + '\n')
    sys.exit(code)


def folder():
    path = os.environ.get('WINDOWS_MACHINE', '')
    if not os.path.isdir(path):
        fail('ERROR: No Windows machine is described: WINDOWS_MACHINE names no folder (%s).' % path)
    return path


def full_key(path):
    """The key's full name: hive abbreviations spelled out, no separator at the end."""
    root, _, rest = path.strip().rstrip('\\').partition('\\')
    root = HIVES.get(root.upper(), root.upper())
    return root + ('\\' + rest if rest else '')


def records(kind):
    path = os.path.join(folder(), 'machine.txt')
    rows = []
    if os.path.exists(path):
        with open(path, encoding='utf-8') as lines:
            for line in lines:
                fields = [field.strip() for field in line.rstrip('\r\n').split('|')]
                if fields[0] == kind:
                    rows.append(fields[1:])
    return rows


def accounts():
    """(name, SID, flags) of each account; a local account's name has no backslash."""
    return [(row[0], row[1], row[2].split() if len(row) > 2 else []) for row in records('account')]


def service(name):
    """(name, display name, state, start mode, binary path) of the service, or None."""
    for row in records('service'):
        if row[0].lower() == name.lower():
            return (row + [''] * 5)[:5]
    return None


def file_record(path):
    """(path, version, date) of the file, compared with either separator and without case."""
    wanted = path.replace('\\', '/').lower()
    for row in records('file'):
        if row[0].replace('\\', '/').lower() == wanted:
            return (row + [''] * 3)[:3]
    return None


def hives_file():
    return os.path.join(folder(), 'loaded-hives')


def loaded_hives():
    hives = {}
    if os.path.exists(hives_file()):
        with open(hives_file(), encoding='utf-8') as lines:
            for line in lines:
                sid, _, path = line.rstrip('\n').partition('\t')
                hives[sid] = path
    return hives


def save_hives(hives):
    if hives:
        with open(hives_file(), 'w', encoding='utf-8') as out:
            out.writelines('%s\t%s\n' % item for item in sorted(hives.items()))
    elif os.path.exists(hives_file()):
        os.remove(hives_file())


def unquote(text):
    return re.sub(r'\\(.)', r'\1', text[1:-1])


class Registry:
    """The registry of registry.reg, with each loaded user hive under HKEY_USERS\\<SID>."""

    def __init__(self):
        self.keys = {}
        path = os.path.join(folder(), 'registry.reg')
        if not os.path.exists(path):
            fail('ERROR: The registry of the described machine is missing: %s' % path)
        self.read(path, '')
        for sid, hive in loaded_hives().items():
            self.add('HKEY_USERS\\' + sid)
            self.read(hive, 'HKEY_USERS\\' + sid + '\\')

    def add(self, name):
        return self.keys.setdefault(name.lower(), (name, {}))[1]

    def read(self, path, prefix):
        with open(path, encoding='utf-8-sig') as text:
            lines = re.sub(r'\\\r?\n\s*', '', text.read()).splitlines()
        values = None
        for line in lines:
            line = line.strip()
            if line.startswith('[') and line.endswith(']'):
                values = self.add(full_key(prefix + line[1:-1]))
                continue
            match = re.match(r'^(@|"(?:[^"\\]|\\.)*")=(.*)$', line)
            if values is None or not match:
                continue
            name = '' if match.group(1) == '@' else unquote(match.group(1))
            data = match.group(2)
            if data.startswith('"'):
                value = ('REG_SZ', unquote(data))
            elif data.startswith('expand:'):
                value = ('REG_EXPAND_SZ', unquote(data[7:]))
            elif data.startswith('dword:'):
                value = ('REG_DWORD', int(data[6:], 16))
            elif data.startswith('hex:'):
                value = ('REG_BINARY', bytes.fromhex(data[4:].replace(',', '')))
            else:
                continue
            values[name.lower()] = (name,) + value

    def key(self, path):
        """(full name, {lower name: (name, type, data)}) of the key, or None."""
        name = full_key(path)
        if name.lower() in self.keys:
            return self.keys[name.lower()]
        if any(key.startswith(name.lower() + '\\') for key in self.keys):
            return (name, {})
        return None

    def subkeys(self, path):
        name = full_key(path)
        found = {}
        for key, (display, _) in sorted(self.keys.items()):
            if key.startswith(name.lower() + '\\'):
                child = display[len(name) + 1:].split('\\')[0]
                found.setdefault(child.lower(), name + '\\' + child)
        return list(found.values())

    def reg_read(self, path):
        """What WshShell.RegRead gives for KEY\\VALUE: text, a DWORD in decimal; None if absent."""
        key, _, name = path.rpartition('\\')
        found = self.key(key)
        value = found and found[1].get(name.lower())
        if not value:
            return None
        return ','.join('%d' % b for b in value[2]) if value[1] == 'REG_BINARY' else str(value[2])
